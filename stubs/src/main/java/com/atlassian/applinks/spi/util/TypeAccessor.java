// Stand-in for the maker's application links library: the installed application and entity types.
package com.atlassian.applinks.spi.util;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

public interface TypeAccessor {
    /** The installed type of that class, or null. */
    <T extends ApplicationType> T getApplicationType(Class<T> type);

    <T extends EntityType> T getEntityType(Class<T> type);
}
