package com.evbevex.fisheye.web.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Review URLs, /cru/KEY-N and what lies below it.
 */
public class ReviewPermaIdRewrite {
    private static final Pattern REVIEW_URL = Pattern.compile("^(/cru/[A-Z][A-Z0-9_]*-\\d+)(/.*)?$");

    /** For a URL of a review or below it, the review's page (which a GET shows); null for other URLs. */
    public static String getClosestGETUrl(String contextUrl) {
        Matcher m = REVIEW_URL.matcher(contextUrl);
        return m.matches() ? m.group(1) : null;
    }
}
