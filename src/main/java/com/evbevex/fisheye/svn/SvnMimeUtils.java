/*
 * Pulls the charset parameter out of an svn:mime-type value and returns it as a Charset, only when
 * the JVM supports that charset.
 */
package com.evbevex.fisheye.svn;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads svn:mime-type values.
 */
public class SvnMimeUtils {
    /**
     * Case-insensitive, with optional quotes: "text/plain; Charset="ISO-8859-1"" captures
     * ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /** The charset a mime type names, or null. */
    public static Charset getMimeTypeCharset(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        Matcher m = CHARSET.matcher(mimeType);
        if (m.find() && Charset.isSupported(m.group(1))) {
            return Charset.forName(m.group(1));
        }
        return null;
    }
}
