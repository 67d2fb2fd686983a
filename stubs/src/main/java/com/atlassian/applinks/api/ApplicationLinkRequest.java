// Stand-in for the maker's application links library: a request to a linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

public interface ApplicationLinkRequest {
    ApplicationLinkRequest setHeader(String name, String value);

    ApplicationLinkRequest setRequestBody(String body, String contentType);

    /** The body: the object as JSON. */
    ApplicationLinkRequest setEntity(Object entity);

    ApplicationLinkRequest setSoTimeout(int millis);

    ApplicationLinkRequest addBasicAuthentication(String hostname, String username, String password);

    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;

    <R> R executeAndReturn(ReturningResponseHandler<? super Response, R> handler) throws ResponseException;
}
