package com.evbevex.fisheye.rep;

/**
 * A failure of a repository's cache store.
 */
public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
