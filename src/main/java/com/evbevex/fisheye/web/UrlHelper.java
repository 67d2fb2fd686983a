package com.evbevex.fisheye.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a URL query string from parameters, each value URL-encoded.
 */
public class UrlHelper {
    private final List<String[]> params = new ArrayList<>();

    /** Sets the parameter, replacing its values. */
    public void putParam(String name, String value) {
        // Drops every earlier value of this name, so the parameter ends up with exactly this one.
        params.removeIf(p -> p[0].equals(name));
        putMulti(name, value);
    }

    /** Adds a value of the parameter. */
    public void putMulti(String name, String value) {
        // The order of adding is kept and a name may repeat, e.g. "a=1&a=2".
        params.add(new String[]{name, value});
    }

    /** The query string with its leading "?", or "" without parameters. */
    public String getParamString() {
        return params.isEmpty() ? "" : "?" + toString();
    }

    /** The query string without "?". */
    public String toString() {
        StringBuilder query = new StringBuilder();
        try {
            for (String[] p : params) {
                // Name and value are both encoded, e.g. "a b" becomes "a+b". "&" goes only between
                // pairs.
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
