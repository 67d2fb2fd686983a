package com.atlassian.fecru.exception;

/**
 * No repository of that name.
 */
public class RepositoryNotFoundException extends Exception {
    /**
     * Checked, so every caller must handle or declare it.
     */
    public RepositoryNotFoundException(String message) {
        super(message);
    }
}
