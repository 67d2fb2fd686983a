package com.evbevex.fisheye.web.tags;

/**
 * Helpers for text shown to users.
 */
public class ExpressionUtil {
    /** The count's word: singular for one, plural otherwise. */
    public static String pluralise(String singular, String plural, int count) {
        // Only exactly 1 is singular: 0 and negative counts take the plural.
        return count == 1 ? singular : plural;
    }
}
