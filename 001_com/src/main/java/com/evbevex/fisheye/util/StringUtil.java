package com.evbevex.fisheye.util;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * Cuts s to at most length characters; with ellipsis, a cut string ends in "..." within that length.
     */
    public static String truncate(String s, int length, boolean ellipsis) {
        if (s == null || s.length() <= length) {
            return s;
        }
        if (ellipsis && length > 3) {
            return s.substring(0, length - 3) + "...";
        }
        return s.substring(0, length);
    }

    /**
     * @return the path as a string for an SQL LIKE pattern, its wildcards and escape character escaped
     */
    public static String escapeSQL(com.evbevex.fisheye.Path path) {
        return path.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
