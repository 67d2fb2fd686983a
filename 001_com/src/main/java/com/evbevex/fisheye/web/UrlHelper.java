package com.evbevex.fisheye.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the query string of a URL: "?name=value&…", names and values URL-encoded, in the order put.
 */
public class UrlHelper {
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    /** Sets a parameter to a single value. */
    public void putParam(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        params.put(name, values);
    }

    /** Adds a value to a parameter. */
    public void putMulti(String name, String value) {
        params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    /** "?name=value&…", or "" without parameters. */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            for (String value : e.getValue()) {
                sb.append(sb.length() == 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(value));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getParamString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
