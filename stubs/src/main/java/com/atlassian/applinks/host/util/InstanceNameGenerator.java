// Stand-in for the maker's application links library: names this server after the host and port of its URL.
package com.atlassian.applinks.host.util;

import java.net.MalformedURLException;
import java.net.URL;

public class InstanceNameGenerator {
    public String generateInstanceName(String baseUrl) throws MalformedURLException {
        URL url = new URL(baseUrl);
        return url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + url.getPath();
    }
}
