// Stand-in for the plugin framework's label of a web fragment: its text as the plugin descriptor gives it.
package com.atlassian.plugin.web.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebLabel {
    private final String text;

    public WebLabel(String text) {
        this.text = text;
    }

    public String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context) {
        // The framework resolves this through i18n; this stub returns the text unchanged.
        return text;
    }
}
