package com.atlassian.crucible.spi.services;

/**
 * Thrown when changesets hold more revisions than a review may take at once.
 */
public class ChangeSetContentTooLargeException extends RuntimeException {
    private int limit;

    public int getLimit() {
        return limit;
    }

    /**
     * limit is the largest number of revisions allowed at once; the message shows it too.
     */
    public ChangeSetContentTooLargeException(int limit) {
        super("A review may take at most " + limit + " revisions at once");
        this.limit = limit;
    }
}
