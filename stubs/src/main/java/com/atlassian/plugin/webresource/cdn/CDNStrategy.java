// Stand-in for the plugin framework's content-delivery-network choice for web resources.
package com.atlassian.plugin.webresource.cdn;

public interface CDNStrategy {
    boolean supportsCdn();

    String transformRelativeUrl(String url);
}
