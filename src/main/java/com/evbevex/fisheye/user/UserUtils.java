package com.evbevex.fisheye.user;

import java.util.Locale;

/**
 * User names are kept trimmed and in lower case.
 */
public class UserUtils {
    public static String sanitize(String username) {
        // Same folding as USERNAME_NORMALIZATION, after trimming; null stays null.
        return username == null ? null : username.trim().toLowerCase(Locale.ENGLISH);
    }
}
