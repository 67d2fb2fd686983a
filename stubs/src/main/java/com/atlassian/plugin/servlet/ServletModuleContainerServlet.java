// Stand-in for the plugin framework's container of plugin servlets, mapped to /plugins/servlet/*. It serves the servlet
// modules of the atlassian-plugin.xml files on the class path, <servlet key=… class=… [admin="true"]>
// <url-pattern>/PATH</url-pattern></servlet> (/PATH/* serves PATH and the paths below it), each made with its
// collaborators from the application context; an admin servlet answers 403 to callers who are not system
// administrators.
package com.atlassian.plugin.servlet;

import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServletModuleContainerServlet extends HttpServlet {
    private final Map<String, HttpServlet> servlets = new LinkedHashMap<>();
    private final Map<String, Boolean> adminOnly = new LinkedHashMap<>();

    /**
     * Unlike the framework's container, which asks the host's servlet module manager for each
     * plugin servlet, this stub builds every servlet once here from the descriptors, so a
     * descriptor added after start-up is not served until a restart.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        AutowireCapableBeanFactory beanFactory = SpringContext.getApplicationContext().getAutowireCapableBeanFactory();
        try {
            Enumeration<URL> descriptors = getClass().getClassLoader().getResources("atlassian-plugin.xml");
            while (descriptors.hasMoreElements()) {
                Element plugin;
                try (InputStream in = descriptors.nextElement().openStream()) {
                    plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                }
                NodeList modules = plugin.getElementsByTagName("servlet");
                for (int i = 0; i < modules.getLength(); i++) {
                    Element e = (Element) modules.item(i);
                    HttpServlet servlet = (HttpServlet) beanFactory.createBean(Class.forName(e.getAttribute("class")),
                            AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    // Each servlet is initialised with this container's own config, so init-param
                    // elements of a servlet module are not passed on as the framework would pass
                    // them.
                    servlet.init(config);
                    String path = e.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
                    servlets.put(path, servlet);
                    adminOnly.put(path, Boolean.parseBoolean(e.getAttribute("admin")));
                }
            }
        } catch (Exception e) {
            throw new ServletException("Cannot load the plugin servlets", e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        HttpServlet servlet = path == null ? null : servlets.get(path);
        for (String pattern : servlets.keySet()) {
            String prefix = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : null;
            if (servlet == null && path != null && prefix != null && (path.equals(prefix) || path.startsWith(prefix + "/"))) {
                servlet = servlets.get(pattern);
                path = pattern;
            }
        }
        if (servlet == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (adminOnly.get(path) && !SpringContext.<UserManager>getComponent("userManager").hasSysAdminPrivileges(req)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            servlet.service(req, resp);
        }
    }
}
