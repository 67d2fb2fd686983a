// Stand-in for the maker's application links library: this server as the application links see it.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;

import java.net.URI;

public interface HostApplication {
    ApplicationId getId();

    URI getBaseUrl();
}
