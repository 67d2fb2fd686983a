package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

/**
 * Records a schema upgrade from its start until the returned handle is closed.
 */
public class DbUpgradeLogManager {
    public AutoCloseable initUpgradeLog(int fromVersion, int toVersion) {
        Logs.APP_LOG.info(String.format("Database upgrade from version %d to %d started", fromVersion, toVersion));
        // close() writes the end line with the same versions. Nothing marks the end if the handle
        // is never closed.
        return () -> Logs.APP_LOG.info(String.format("Database upgrade from version %d to %d ended", fromVersion, toVersion));
    }
}
