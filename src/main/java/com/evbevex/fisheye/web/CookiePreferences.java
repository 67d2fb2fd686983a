package com.evbevex.fisheye.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The browser's preferences (the "fe-prefs" cookie): the branch last chosen in each repository.
 */
public class CookiePreferences {
    private final Map<String, String> lastBranches = new HashMap<>();

    public void setLastBranch(String repository, String branch) {
        // One branch per repository name; a later choice replaces the earlier one.
        lastBranches.put(repository, branch);
    }
}
