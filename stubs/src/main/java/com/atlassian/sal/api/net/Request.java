// Stand-in for the maker's shared library (SAL): the HTTP methods of a request.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }
}
