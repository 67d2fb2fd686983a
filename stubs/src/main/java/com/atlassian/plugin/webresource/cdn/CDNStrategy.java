package com.atlassian.plugin.webresource.cdn;

/**
 * Stand-in for the plugin framework's content-delivery-network choice for web resources.
 */
public interface CDNStrategy {
    boolean supportsCdn();

    String transformRelativeUrl(String url);
}
