package com.atlassian.fisheye.user.permissions;

import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.user.UserManager;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The permissions of the user logged in on the request being served (web.xml's RequestContextListener holds it),
 * as the user manager tells them. Outside a request nobody is an administrator.
 */
public class RequestUserPermissionManager implements CurrentUserPermissionManager {
    public boolean canAccessAllAdminPages() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Covers null too: no servlet request bound to this thread, as in a background task, means
        // no admin rights.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return false;
        }
        // Looked up on each call, not held.
        UserManager userManager = SpringContext.getComponent("userManager");
        return userManager.hasSysAdminPrivileges(((ServletRequestAttributes) attributes).getRequest());
    }
}
