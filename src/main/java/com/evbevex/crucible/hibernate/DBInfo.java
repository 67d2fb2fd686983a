package com.evbevex.crucible.hibernate;

/**
 * What a DBControl knows of its database: where it is, its state and its schema version.
 */
public interface DBInfo {
    enum DBState {
        NO_DB, NO_TABLES, NO_CONSTRAINTS, STOPPED, STARTED, READ_ONLY
    }

    DatabaseConfig getConnectionInfo();

    DBState state();

    DBType type();

    /**
     * Boxed, so callers must allow for null.
     */
    Integer currentVersion();
}
