package com.evbevex.crucible.hibernate;

/**
 * A failure creating, checking, upgrading or running the product database.
 */
public class CruDBException extends Exception {
    public CruDBException(String message) {
        super(message);
    }

    public CruDBException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public CruDBException(Throwable cause) {
        super(cause);
    }
}
