/*
 * Stateless: update ignores every message, so the one shared INSTANCE can serve all callers.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

/**
 * Drops all messages (restore --quiet).
 */
public class NoOpProgressMonitor implements ProgressMonitor {
    public static final NoOpProgressMonitor INSTANCE = new NoOpProgressMonitor();

    public void update(Message message) {
    }
}
