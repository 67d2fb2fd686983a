// Stand-in for the maker's shared library (SAL): a request timed out.
package com.atlassian.sal.api.net;

public class ResponseTimeoutException extends ResponseException {
    public ResponseTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
