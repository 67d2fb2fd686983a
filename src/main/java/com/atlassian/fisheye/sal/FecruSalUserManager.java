/*
 * Adapts the program's own user manager to SAL's UserManager, giving plugins the name of the user
 * behind a request.
 */
package com.atlassian.fisheye.sal;

import com.atlassian.sal.api.user.UserManager;
import com.evbevex.fisheye.user.UserLogin;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's users as plugins see them (SAL's user manager).
 */
public class FecruSalUserManager implements UserManager {
    /**
     * Fully qualified because SAL's interface has the same simple name.
     */
    private final com.evbevex.fisheye.user.UserManager userManager;

    public FecruSalUserManager(com.evbevex.fisheye.user.UserManager userManager) {
        this.userManager = userManager;
    }

    public String getRemoteUsername(HttpServletRequest request) {
        UserLogin login = userManager.getCurrentUser(request);
        // Null when the request has no logged-in user.
        return login == null ? null : login.getUserName();
    }
}
