package com.evbevex.crucible.revision.source;

/**
 * A source of revisions could not do what was asked.
 */
public class SourceException extends Exception {
    /**
     * Checked, so every caller of a failing Source operation has to handle or declare it.
     */
    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SourceException(Throwable cause) {
        super(cause);
    }
}
