package com.evbevex.crucible.hibernate.upgrade.checks;

import com.evbevex.crucible.hibernate.DBType;

import java.sql.Connection;

/**
 * Checks run on the database once it has been upgraded to the current schema version.
 */
public interface UpgradeCheckManager {
    /**
     * Declares no exception, so checks must handle SQL errors themselves.
     */
    void runPostUpgradeChecks(Connection conn, DBType type);
}
