// Stand-in for the maker's application links library: this server's name and entities, for the links.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationType;

public interface InternalHostApplication extends HostApplication {
    String getName();

    ApplicationType getType();

    Iterable<EntityReference> getLocalEntities();
}
