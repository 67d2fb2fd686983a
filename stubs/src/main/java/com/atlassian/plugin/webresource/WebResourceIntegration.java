// Stand-in for the plugin framework's view of the host application that serves web resources.
package com.atlassian.plugin.webresource;

public interface WebResourceIntegration {
    String getBaseUrl(UrlMode urlMode);
}
