/*
 * Holds one web item in the form a page renders it: every value is set once by the constructor and
 * read back through its getter, with no other logic. No value is checked or changed on the way in,
 * so nulls pass straight through to the getters. The params map is kept as the reference given,
 * not copied.
 */
package com.evbevex.fisheye.web.webfragments;

import java.util.Map;

/**
 * A web item as a page shows it: link, label, tooltip, icon and style.
 */
public class WebItemData {
    private final String url;
    private final String key;
    private final String label;
    private final String tooltip;
    private final String iconUrl;
    /**
     * Width and height are stored as given, with no range check.
     */
    private final int iconWidth;
    private final int iconHeight;
    private final String styleClass;
    private final Map<String, String> params;

    public WebItemData(String url, String key, String label, String tooltip, String iconUrl, int iconWidth, int iconHeight,
                       String styleClass, Map<String, String> params) {
        this.url = url;
        this.key = key;
        this.label = label;
        this.tooltip = tooltip;
        this.iconUrl = iconUrl;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.styleClass = styleClass;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
