package com.evbevex.crucible.util;

/**
 * Names the pages of the product's documentation.
 */
public class HelpUtil {
    public static String getFishEyeHelpPath(String key) {
        // This returns a text label ending in the key, not a file path or a link.
        return "FishEye documentation: " + key;
    }
}
