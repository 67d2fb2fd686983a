package com.atlassian.plugin.webresource;

/**
 * Stand-in for the plugin framework's kinds of web resource URL.
 */
public enum UrlMode {
    RELATIVE, ABSOLUTE, AUTO
}
