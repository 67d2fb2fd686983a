package com.evbevex.fisheye.web.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Review URLs by perma id (/cru/CR-1/...).
 */
public class ReviewPermaIdRewrite {
    /**
     * Group 1 is /cru/KEY-N, where KEY starts with an uppercase letter followed by uppercase
     * letters or digits.
     */
    private static final Pattern REVIEW_URL = Pattern.compile("^(/cru/[A-Z][A-Z0-9]*-\\d+)(/.*)?$");

    /** The review page a URL under a review belongs to (fetchable with GET), or null for other URLs. */
    public static String getClosestGETUrl(String contextUrl) {
        Matcher m = REVIEW_URL.matcher(contextUrl);
        // For example, /cru/CR-12/details and /cru/CR-12 both give /cru/CR-12, while /cru/cr-12
        // gives null.
        return m.matches() ? m.group(1) : null;
    }
}
