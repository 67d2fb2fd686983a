package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.LoginCookieToken;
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
 * Logs a request in by its "remember" cookie when its session has no login.
 */
public class RememberMeFilter implements Filter {
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
            if ("remember".equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
                UserManager userManager = AppConfig.getsConfig().getUserManager();
                if (userManager.getCurrentUser(req) == null) {
                    userManager.login(req, (HttpServletResponse) response, LoginCookieToken.decode(cookie.getValue()));
                }
            }
        }
        chain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
