/*
 * Passes requests straight on until the Spring context is set up. Otherwise, a non-empty
 * "remember" cookie logs in a request whose session has no user, and validateCurrentUser then
 * decides who the request runs as. With a login, that user is pushed as the effective principal
 * for the rest of the chain and popped in finally, so the thread does not carry it into its next
 * request.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.user.LoginCookieToken;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs a request in by its "remember" cookie when its session has no login, logs out a user no longer enabled and
 * licensed, and has the request's thread act as its logged-in user (the effective user of the services) while it is
 * served.
 */
public class RememberMeFilter implements Filter {
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!SpringContext.isSetup()) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest req = (HttpServletRequest) request;
        UserManager userManager = AppConfig.getsConfig().getUserManager();
        for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
            if ("remember".equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
                // This is checked for each cookie, so once one cookie has logged the user in,
                // later ones are skipped.
                if (userManager.getCurrentUser(req) == null) {
                    userManager.login(req, (HttpServletResponse) response, LoginCookieToken.decode(cookie.getValue()));
                }
            }
        }
        UserLogin login = userManager.validateCurrentUser(req, (HttpServletResponse) response);
        // With no valid login, the request proceeds without any effective principal being pushed.
        if (login == null) {
            chain.doFilter(request, response);
            return;
        }
        EffectiveUserProviderImpl effectiveUser = SpringContext.getComponent("effectiveUserProvider");
        effectiveUser.pushEffectivePrincipal(login, userManager.getUser(login.getUsername()));
        try {
            chain.doFilter(request, response);
        } finally {
            effectiveUser.popEffectivePrincipal();
        }
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
