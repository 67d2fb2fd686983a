// Stand-in for the maker's application links library: a local entity (project, repository) offered to links.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.EntityType;

public interface EntityReference {
    String getKey();

    String getName();

    EntityType getType();
}
