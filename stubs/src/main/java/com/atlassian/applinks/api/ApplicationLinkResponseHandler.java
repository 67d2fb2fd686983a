// Stand-in for the maker's application links library: handles the answer of a linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

public interface ApplicationLinkResponseHandler<R> extends ReturningResponseHandler<Response, R> {
    /** The application asked for credentials the link doesn't have. */
    R credentialsRequired(Response response) throws ResponseException;
}
