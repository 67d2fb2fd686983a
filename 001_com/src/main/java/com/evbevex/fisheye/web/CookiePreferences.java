package com.evbevex.fisheye.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The browser's preferences (the "fe-prefs" cookie): display preferences by name, and the branch last chosen in
 * each repository.
 */
public class CookiePreferences {
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, String> lastBranches = new HashMap<>();

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String getLastBranch(String repository) {
        return lastBranches.get(repository);
    }

    public void setLastBranch(String repository, String branch) {
        lastBranches.put(repository, branch);
    }
}
