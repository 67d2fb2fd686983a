/*
 * Supplies Hibernate's JDBC connections from a BoneCP pool. configure must run first: it gathers
 * the bonecp.* settings into the pool configuration, passes the other hibernate.connection.*
 * settings to the driver, and starts the pool. getConnection then brings each borrowed connection
 * to the configured isolation and autocommit before handing it out. A subclass can change the
 * configuration through configurePool, and stop shuts the pool down.
 */
package com.evbevex.crucible.hibernate.trackingstatements;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;
import org.hibernate.service.spi.Stoppable;

/**
 * Hibernate's connections from a BoneCP pool set up by the bonecp.* properties that Config sets.
 */
public class HibernateBonceCPConnectionProvider implements ConnectionProvider, Configurable, Stoppable {
    /**
     * These are settings Hibernate reads itself, so they are kept out of the driver properties
     * even though they share the hibernate.connection. prefix.
     */
    private static final List<String> HIBERNATE_CONNECTION_KEYS = Arrays.asList(Environment.DRIVER, Environment.URL,
            Environment.USER, Environment.PASS, Environment.ISOLATION, Environment.AUTOCOMMIT,
            Environment.CONNECTION_PROVIDER, Environment.POOL_SIZE);

    private BoneCP pool;
    private Integer isolation;
    private boolean autocommit;

    public void configure(Map settings) {
        Properties props = new Properties();
        Properties driverProps = new Properties();
        for (Object o : settings.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            String key = e.getKey().toString();
            if (key.startsWith("bonecp.")) {
                props.setProperty(key, e.getValue().toString());
            } else if (key.startsWith("hibernate.connection.") && !HIBERNATE_CONNECTION_KEYS.contains(key)) {
                // The prefix is stripped, so hibernate.connection.useUnicode=true reaches the
                // driver as useUnicode=true.
                driverProps.setProperty(key.substring("hibernate.connection.".length()), e.getValue().toString());
            }
        }
        try {
            BoneCPConfig config = new BoneCPConfig(props);
            config.setJdbcUrl((String) settings.get(Environment.URL));
            config.setUsername((String) settings.get(Environment.USER));
            config.setPassword((String) settings.get(Environment.PASS));
            config.setDriverProperties(driverProps);
            // Runs after the URL, user, password and driver properties are set, so a subclass can
            // read or override them before the pool is built from the configuration.
            configurePool(config);
            Object iso = settings.get(Environment.ISOLATION);
            // A non-numeric isolation value throws NumberFormatException, which the catch below
            // wraps in a HibernateException.
            isolation = iso == null ? null : Integer.valueOf(iso.toString());
            // A missing setting becomes the string "null", which parses to false.
            autocommit = Boolean.parseBoolean(String.valueOf(settings.get(Environment.AUTOCOMMIT)));
            pool = new BoneCP(config);
        } catch (Exception e) {
            throw new HibernateException("Could not start the connection pool: " + e.getMessage(), e);
        }
    }

    /**
     * Room for subclasses to set more of the pool's configuration.
     */
    protected void configurePool(BoneCPConfig config) {
    }

    public Connection getConnection() throws SQLException {
        Connection conn = pool.getConnection();
        // A pooled connection keeps whatever settings its last borrower left, so each borrowed one
        // is reset; the comparisons skip the setter when the value already matches.
        if (isolation != null && conn.getTransactionIsolation() != isolation) {
            conn.setTransactionIsolation(isolation);
        }
        if (conn.getAutoCommit() != autocommit) {
            conn.setAutoCommit(autocommit);
        }
        return conn;
    }

    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    public boolean supportsAggressiveRelease() {
        return false;
    }

    public boolean isUnwrappableAs(Class unwrapType) {
        return unwrapType.isInstance(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> unwrapType) {
        return (T) this;
    }

    public void stop() {
        if (pool != null) {
            pool.shutdown();
            // Clearing the field makes a second stop do nothing.
            pool = null;
        }
    }
}
