package com.evbevex.fisheye.web.util;

/**
 * Names repositories in messages.
 */
public class RepositoryUtil {
    /** "name" or "display name (name)". */
    public static String formatRepository(String name, String displayName) {
        return displayName == null || displayName.isEmpty() || displayName.equals(name) ? name : displayName + " (" + name + ")";
    }
}
