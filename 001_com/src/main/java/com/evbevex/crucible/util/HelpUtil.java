package com.evbevex.crucible.util;

/**
 * Links to the documentation pages named by key.
 */
public class HelpUtil {
    private static final String HELP_BASE = "https://confluence.atlassian.com/display/FISHEYE/";

    public static String getFishEyeHelpPath(String key) {
        return HELP_BASE + key;
    }
}
