// Stand-in for the maker's application links library: a link to another application.
package com.atlassian.applinks.api;

import java.net.URI;

public interface ApplicationLink {
    ApplicationId getId();

    String getName();

    URI getRpcUrl();

    URI getDisplayUrl();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<?> providerClass);
}
