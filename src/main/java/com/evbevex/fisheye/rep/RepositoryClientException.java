/*
 * A checked exception, so callers must catch or declare read failures, unlike the unchecked
 * DbException.
 */
package com.evbevex.fisheye.rep;

/**
 * A failure reading a repository.
 */
public class RepositoryClientException extends Exception {
    public RepositoryClientException(String message) {
        super(message);
    }

    public RepositoryClientException(Throwable cause) {
        // The cause's message becomes this message; a null cause throws NullPointerException.
        super(cause.getMessage(), cause);
    }

    public RepositoryClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
