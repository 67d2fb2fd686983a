package com.atlassian.crucible.spi.services;

/**
 * The current user may not do what was asked.
 */
public class NotPermittedException extends RuntimeException {
    public NotPermittedException(String message) {
        super(message);
    }

    /**
     * Unchecked; the cause-only form takes cause.toString() as its message.
     */
    public NotPermittedException(Throwable cause) {
        super(cause);
    }

    public NotPermittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
