package com.evbevex.fisheye.web;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a page URL with a path (/users/REPO/PATH) by the WebWork action named by the "action" init parameter,
 * which gets the path as its "p" parameter.
 */
public class ActionPathServlet extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A URL with no path after the servlet gives an empty path.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        // The path is URL-encoded ("/" becomes %2F), so it reaches the action intact as the single
        // "p" parameter. Forwarding keeps the request and response.
        req.getRequestDispatcher("/" + getInitParameter("action") + ".do?p=" + URLEncoder.encode(path, "UTF-8"))
                .forward(req, resp);
    }
}
