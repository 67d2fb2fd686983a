package com.atlassian.crucible.spi.services;

/**
 * Thrown when a review already holds as many revisions as it may.
 */
public class ReviewContentTooLargeException extends RuntimeException {
    private final int limit;

    /**
     * limit is the most revisions a review may hold; the message shows it too.
     */
    public ReviewContentTooLargeException(int limit) {
        super("A review may hold at most " + limit + " revisions");
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
