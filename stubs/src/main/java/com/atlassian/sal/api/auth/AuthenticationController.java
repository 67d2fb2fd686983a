// Stand-in for the maker's SAL (shared access layer): whether a request is going through authentication.
package com.atlassian.sal.api.auth;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationController {
    boolean shouldAttemptAuthentication(HttpServletRequest request);
}
