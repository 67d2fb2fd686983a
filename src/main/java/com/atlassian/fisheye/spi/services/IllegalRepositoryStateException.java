package com.atlassian.fisheye.spi.services;

/**
 * A repository is not in a state to do what was asked (not running, say).
 */
public class IllegalRepositoryStateException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; cause holds the underlying failure.
     */
    public IllegalRepositoryStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
