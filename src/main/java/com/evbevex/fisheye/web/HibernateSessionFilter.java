package com.evbevex.fisheye.web;

import com.evbevex.crucible.hibernate.HibernateUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One database session a request: the session the request's thread opened is closed when the request ends, so the
 * next request reads what others wrote meanwhile.
 */
public class HibernateSessionFilter implements Filter {
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally, so the session is closed even when the chain throws and the thread never
            // carries it into its next request.
            HibernateUtil.closeSession();
        }
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
