package com.evbevex.crucible.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connections a DBControl checks, creates and upgrades its database with (outside Hibernate's pool).
 */
public interface DBControlConnectionProvider {
    /**
     * Callers must handle ClassNotFoundException apart from SQLException.
     */
    Connection getConnection() throws ClassNotFoundException, SQLException;

    Connection getMaintenanceConnection() throws ClassNotFoundException, SQLException;

    void shutdown();
}
