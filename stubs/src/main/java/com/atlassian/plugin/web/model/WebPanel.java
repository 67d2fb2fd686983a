// Stand-in for the plugin framework's web panel: a piece of HTML for a page.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
