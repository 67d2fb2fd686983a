// Stand-in for the maker's shared library (SAL): turns an answer into a result.
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<T extends Response, R> {
    R handle(T response) throws ResponseException;
}
