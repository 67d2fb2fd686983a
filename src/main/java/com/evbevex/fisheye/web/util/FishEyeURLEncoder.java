package com.evbevex.fisheye.web.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL parts, in UTF-8.
 */
public class FishEyeURLEncoder {
    private static final String UNRESERVED = "-_.~";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes a single URI component: everything but letters, digits and "-_.~" is escaped.
     */
    public static String uriEncode(String plain) {
        return encode(plain, UNRESERVED);
    }

    private static String encode(String plain, String keep) {
        if (plain == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : plain.getBytes(StandardCharsets.UTF_8)) {
            // Masking lifts the bytes of non-ASCII characters to 128..255, outside the kept set,
            // so each byte is escaped: "é" gives %C3%A9.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || keep.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // The mask after shifting drops the sign bits of negative bytes.
                sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
        }
        return sb.toString();
    }

    /** Encodes each name of a path for a URL, keeping the slashes. */
    public static String pathEncode(String path) {
        StringBuilder encoded = new StringBuilder();
        // Limit -1 keeps trailing empty names, so "a/" stays "a/".
        for (String name : path.split("/", -1)) {
            if (encoded.length() > 0 || path.startsWith("/")) {
                encoded.append('/');
            }
            encoded.append(uriEncode(name));
        }
        // A leading "/" adds one slash too many: "/a" builds "//a", which is cut back to "/a".
        return path.startsWith("/") ? encoded.substring(1) : encoded.toString();
    }
}
