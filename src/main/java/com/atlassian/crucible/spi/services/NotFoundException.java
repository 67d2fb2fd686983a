/*
 * Unchecked, so callers need not declare it.
 */
package com.atlassian.crucible.spi.services;

/**
 * Something asked for does not exist.
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }

    /**
     * The id is accepted but neither stored nor added to the message.
     */
    public NotFoundException(String message, com.atlassian.crucible.spi.PermId<?> id) {
        super(message);
    }
}
