package com.evbevex.fisheye.web.jetty;

import java.io.IOException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * The HTTP listener; requests take the proxy's scheme, host and port where config.xml sets them.
 */
public class ProxyPassingSelectChannelConnector extends SelectChannelConnector {
    private final ProxyInfo proxyInfo;

    public ProxyPassingSelectChannelConnector(ProxyInfo proxyInfo) {
        this.proxyInfo = proxyInfo;
    }

    @Override
    public void customize(EndPoint endpoint, Request request) throws IOException {
        // The superclass runs first so that the proxy values overwrite what Jetty set; proxyInfo
        // must not be null.
        super.customize(endpoint, request);
        proxyInfo.customize(request);
    }
}
