// Stand-in for the plugin framework's kinds of web resource URL.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    RELATIVE, ABSOLUTE, AUTO
}
