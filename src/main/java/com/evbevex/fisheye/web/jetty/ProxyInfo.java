package com.evbevex.fisheye.web.jetty;

import com.evbevex.fisheye.config1.ProxyInfoType;

import org.eclipse.jetty.server.Request;

/**
 * The scheme, host and port a reverse proxy shows to users, from the proxy-* attributes of a listener.
 */
public class ProxyInfo {
    private final String scheme;
    private final String host;
    private final int port;

    public ProxyInfo(ProxyInfoType config) {
        // Each value counts as unset when config is null or the attribute is absent: null for
        // scheme and host, -1 for port.
        scheme = config != null && config.isSetProxyScheme() ? config.getProxyScheme() : null;
        host = config != null && config.isSetProxyHost() ? config.getProxyHost() : null;
        port = config != null && config.isSetProxyPort() ? config.getProxyPort() : -1;
    }

    /**
     * Makes the request look as the proxy received it, so that redirects and absolute links point at the proxy.
     */
    public void customize(Request request) {
        // A missing setting leaves that part of the request as it was received.
        if (scheme != null) {
            request.setScheme(scheme);
        }
        if (host != null) {
            request.setServerName(host);
        }
        // Only a positive port is applied, so -1 or 0 keeps the listener's own port.
        if (port > 0) {
            request.setServerPort(port);
        }
    }
}
