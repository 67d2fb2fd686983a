package com.evbevex.fisheye.rep;

/**
 * A failure of a repository's cache store (unchecked: the cache's accessors throw it from anywhere).
 */
public class DbException extends RuntimeException {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        // The cause must not be null: its message becomes this exception's message.
        super(cause.getMessage(), cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
