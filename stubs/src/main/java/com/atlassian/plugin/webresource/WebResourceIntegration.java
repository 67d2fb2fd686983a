package com.atlassian.plugin.webresource;

/**
 * Stand-in for the plugin framework's view of the host application that serves web resources.
 */
public interface WebResourceIntegration {
    String getBaseUrl(UrlMode urlMode);
}
