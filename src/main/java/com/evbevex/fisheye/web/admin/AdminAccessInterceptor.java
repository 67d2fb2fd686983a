/*
 * Guards the admin actions in the WebWork interceptor chain with a privilege check on each
 * request.
 */
package com.evbevex.fisheye.web.admin;

import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lets only system administrators, as the user manager tells them, reach the admin actions; others get 403.
 */
public class AdminAccessInterceptor implements Interceptor {

    @Autowired
    private UserManager userManager;

    public String intercept(ActionInvocation invocation) throws Exception {
        // On refusal the 403 is sent here, and Action.NONE stops the chain, so the action never
        // runs and no result is rendered; otherwise invoke() runs the rest of the chain.
        if (!userManager.hasSysAdminPrivileges(ServletActionContext.getRequest())) {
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
