// Stand-in for the plugin framework's link of a web item: a path below the context is put after the request's context
// path.
package com.atlassian.plugin.web.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebLink {
    private final String url;

    public WebLink(String url) {
        this.url = url;
    }

    public String getDisplayableUrl(HttpServletRequest request, Map<String, Object> context) {
        return url.startsWith("/") && request != null ? request.getContextPath() + url : url;
    }
}
