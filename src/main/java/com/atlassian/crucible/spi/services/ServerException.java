package com.atlassian.crucible.spi.services;

/**
 * The server could not do what was asked.
 */
public class ServerException extends Exception {
    /**
     * Checked, unlike most service exceptions here, so callers must handle or declare it.
     */
    public ServerException(String message) {
        super(message);
    }
}
