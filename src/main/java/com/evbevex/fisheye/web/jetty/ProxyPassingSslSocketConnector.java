/*
 * An SSL connector that, after Jetty's usual setup of each request, applies the proxy overrides
 * held in ProxyInfo.
 */
package com.evbevex.fisheye.web.jetty;

import java.io.IOException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The HTTPS listener; requests take the proxy's scheme, host and port where config.xml sets them.
 */
public class ProxyPassingSslSocketConnector extends SslSocketConnector {
    private final ProxyInfo proxyInfo;

    public ProxyPassingSslSocketConnector(SslContextFactory sslContextFactory, ProxyInfo proxyInfo) {
        super(sslContextFactory);
        this.proxyInfo = proxyInfo;
    }

    @Override
    public void customize(EndPoint endpoint, Request request) throws IOException {
        // super.customize runs first, so the proxy's scheme, host and port overwrite what Jetty
        // took from the socket rather than the reverse.
        super.customize(endpoint, request);
        proxyInfo.customize(request);
    }
}
