package com.evbevex.fisheye.util;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * Cuts s to at most length characters; with ellipsis, a cut string ends in "..." within that length.
     */
    /** Whether the texts are equal, null counting as the empty text. */
    public static boolean equalsWithNullsAsEmpty(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public static String truncate(String s, int length, boolean ellipsis) {
        // Null is returned as is. Example: "abcdefgh" cut to 6 with ellipsis gives "abc...".
        if (s == null || s.length() <= length) {
            return s;
        }
        // At a length of 3 or less there is no room for text and dots, so the cut is plain.
        if (ellipsis && length > 3) {
            return s.substring(0, length - 3) + "...";
        }
        return s.substring(0, length);
    }

    /**
     * @return the path as a string for an SQL LIKE pattern, its wildcards and escape character escaped
     */
    public static String escapeSQL(com.evbevex.fisheye.Path path) {
        // The backslash is escaped first, so the escapes added after it are not doubled. "a_b%"
        // becomes "a\_b\%". The LIKE clause needs a backslash escape character.
        return path.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** The bytes as lower-case hex digits, two a byte. */
    public static String hexEncode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension, so byte -1 gives "ff".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
