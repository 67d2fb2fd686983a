package com.atlassian.crucible.migration;

/**
 * An item of a backup archive cannot be restored.
 */
public class BackupException extends Exception {
    /**
     * Checked, so every caller of getRestorer must handle it.
     */
    public BackupException(String message) {
        super(message);
    }
}
