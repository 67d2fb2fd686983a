/*
 * Parses the address once, in the constructor, into a final host and port, and throws
 * IllegalArgumentException for anything it cannot read; the getters only read those fields, and
 * isWildcard is true exactly when the host is null.
 */
package com.atlassian.fisheye.web;

/**
 * A bind address from config.xml: "PORT", ":PORT", "*:PORT" or "HOST:PORT".
 */
public class NetworkLocation {
    private final String host;
    private final int port;

    public NetworkLocation(String spec) throws IllegalArgumentException {
        if (spec == null || spec.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty network location");
        }
        String s = spec.trim();
        // Splitting at the last colon keeps IPv6 colons in the host: "[::1]:8060" gives "[::1]"
        // and "8060", and the brackets are stripped just below.
        int colon = s.lastIndexOf(':');
        String h = colon < 0 ? "" : s.substring(0, colon).trim();
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        // "8060" has no colon, so h is "" and the host is null, the same as for "*:8060".
        host = h.isEmpty() || "*".equals(h) ? null : h;
        try {
            // With no colon, colon is -1 and substring(0) is the whole spec.
            port = Integer.parseInt(s.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port in network location '" + spec + "'");
        }
        // Zero passes this check.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Port out of range in network location '" + spec + "'");
        }
    }

    public boolean isWildcard() {
        return host == null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
