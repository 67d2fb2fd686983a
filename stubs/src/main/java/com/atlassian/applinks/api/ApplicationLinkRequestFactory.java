// Stand-in for the maker's application links library: makes requests to a linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

public interface ApplicationLinkRequestFactory {
    /** A request to the URL, or to a path relative to the linked application's RPC URL. */
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;

    /** Where the user authorises the link, returning to the callback; null when nothing is to be authorised. */
    URI getAuthorisationURI(URI callback);

    URI getAuthorisationURI();
}
