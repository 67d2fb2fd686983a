// Stand-in for the plugin framework's icon of a web item.
package com.atlassian.plugin.web.model;

public class WebIcon {
    private final WebLink url;
    private final int width;
    private final int height;

    public WebIcon(WebLink url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public WebLink getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
