package com.evbevex.fisheye.web.admin;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lets only system administrators, as the user manager tells them, reach the admin actions; others get 403.
 * Until the program has a user manager (the "userManager" bean, which comes with users and login), nobody can be
 * told apart: the admin actions are then open to every request, and each such request is logged as a warning.
 */
public class AdminAccessInterceptor implements Interceptor {

    @Autowired(required = false)
    private UserManager userManager;

    public String intercept(ActionInvocation invocation) throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        if (userManager == null) {
            Logs.APP_LOG.warn("No user manager: admin page " + request.getRequestURI() + " is not access-checked");
        } else if (!userManager.hasSysAdminPrivileges(request)) {
            ServletActionContext.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
            return Action.NONE;
        }
        return invocation.invoke();
    }

    public void init() {
    }

    public void destroy() {
    }
}
