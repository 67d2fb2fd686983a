// Stand-in for the maker's SAL (shared access layer): every request goes through authentication, so a logged-in
// user is checked to be still valid on each one.
package com.atlassian.sal.core.auth;

import com.atlassian.sal.api.auth.AuthenticationController;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthenticationController implements AuthenticationController {
    public boolean shouldAttemptAuthentication(HttpServletRequest request) {
        return true;
    }
}
