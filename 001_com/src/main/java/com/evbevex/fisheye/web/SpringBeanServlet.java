package com.evbevex.fisheye.web;

import com.evbevex.fisheye.config.SpringContext;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Serves a path of web.xml by a servlet that is a bean of the application context (init-param "bean"), built with
 * the services its constructor takes, as plugin servlets are.
 */
public class SpringBeanServlet extends HttpServlet {
    private HttpServlet servlet;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servlet = SpringContext.getComponent(config.getInitParameter("bean"));
        servlet.init(config);
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        servlet.service(req, resp);
    }

    @Override
    public void destroy() {
        servlet.destroy();
    }
}
