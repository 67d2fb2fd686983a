package com.atlassian.fisheye.jira;

/**
 * A JIRA server the program reads issues from: config.xml's {@code <jira-server name=… url=…>}.
 */
public class JiraServer {
    private final String name;
    private final String url;

    public JiraServer(String name, String url) {
        this.name = name;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getName() {
        return name;
    }

    /** The server's base URL, without a trailing slash. */
    public String getDisplayUrl() {
        return url;
    }
}
