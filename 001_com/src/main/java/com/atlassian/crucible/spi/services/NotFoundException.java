package com.atlassian.crucible.spi.services;

/**
 * Something asked for does not exist.
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
