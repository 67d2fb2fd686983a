// Stand-in for the maker's application links library: the exception a linked application answers with when the
// user must first authorise the link.
package com.atlassian.applinks.api;

import java.net.URI;

public class CredentialsRequiredException extends Exception {
    private final ApplicationLinkRequestFactory requestFactory;

    public CredentialsRequiredException(String message) {
        this(null, message);
    }

    public CredentialsRequiredException(ApplicationLinkRequestFactory requestFactory, String message) {
        super(message);
        this.requestFactory = requestFactory;
    }

    public URI getAuthorisationURI() {
        return requestFactory == null ? null : requestFactory.getAuthorisationURI();
    }

    public URI getAuthorisationURI(URI callback) {
        return requestFactory == null ? null : requestFactory.getAuthorisationURI(callback);
    }
}
