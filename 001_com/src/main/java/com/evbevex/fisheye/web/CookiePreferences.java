package com.evbevex.fisheye.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The display preferences a user's browser keeps in a cookie.
 */
public class CookiePreferences {
    private final Map<String, String> values = new HashMap<String, String>();

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }
}
