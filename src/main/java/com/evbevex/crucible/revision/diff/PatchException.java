package com.evbevex.crucible.revision.diff;

/**
 * A patch could not be read or applied.
 */
public class PatchException extends Exception {
    /**
     * Checked, so callers must handle a patch that fails.
     */
    public PatchException(String message) {
        super(message);
    }
}
