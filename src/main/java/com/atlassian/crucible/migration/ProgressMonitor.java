package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

/**
 * Receives the messages of a backup or restore as it goes.
 */
public interface ProgressMonitor {
    /**
     * Gets every message of the run, warnings included. Each implementation decides how to show
     * them.
     */
    void update(Message message);
}
