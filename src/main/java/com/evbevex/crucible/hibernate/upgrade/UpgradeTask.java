/*
 * Defines hooks that run on the upgrade connection around one schema upgrade script: before it,
 * after it succeeds, and when it fails. Each hook is given the database type.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Java work around one schema upgrade script.
 */
public interface UpgradeTask {
    void beforeUpgradeScript(Connection conn, DBType type) throws SQLException;

    void afterUpgradeScript(Connection conn, DBType type) throws SQLException;

    void upgradeFailed(Connection conn, DBType type) throws SQLException;
}
