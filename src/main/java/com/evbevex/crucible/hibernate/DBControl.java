package com.evbevex.crucible.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates, checks, starts and stops one product database.
 */
public interface DBControl {
    DBInfo getInfo();

    boolean isEmpty();

    void start() throws CruDBException;

    void stop() throws CruDBException;

    void dropTables() throws CruDBException;

    Connection getConnection() throws CruDBException;

    /**
     * Work done on a connection that the control opens and closes.
     */
    interface JdbcOp<T> {
        /**
         * The control opens and closes the connection, so the op must neither close it nor keep it
         * past returning.
         */
        T withConnection(Connection connection) throws SQLException;
    }
}
