package com.evbevex.crucible;

/**
 * Crucible's system properties.
 */
public class CrucibleSysProps {
    /**
     * The most revisions a review may hold.
     */
    public static final int REVIEW_CONTENT_SIZE_LIMIT = Integer.getInteger("crucible.review.content.size.limit", 10000);
}
