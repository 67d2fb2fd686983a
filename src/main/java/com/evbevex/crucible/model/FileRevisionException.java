package com.evbevex.crucible.model;

/**
 * A file revision of a source could not be found or read.
 */
public class FileRevisionException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it. It is built from either a message or
     * a cause.
     */
    public FileRevisionException(String message) {
        super(message);
    }

    public FileRevisionException(Throwable cause) {
        super(cause);
    }
}
