package com.evbevex.crucible.model;

/**
 * A text that should be a review's perma id (KEY-n) is none.
 */
public class PermaIdFormatException extends IllegalArgumentException {
    /**
     * Unchecked, being an IllegalArgumentException, so callers need not declare it.
     */
    public PermaIdFormatException(String message) {
        super(message);
    }
}
