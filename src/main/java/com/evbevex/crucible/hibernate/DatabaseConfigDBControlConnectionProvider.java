/*
 * getConnection loads the driver on first use through getDriver, which caches it, and connects
 * with the configured URL and the driver properties; getMaintenanceConnection does the same.
 * shutdown sends SHUTDOWN only to HSQL, and only after some earlier call has loaded the driver.
 * DriverShim forwards every call to a driver that a different class loader defined, so
 * DriverManager accepts it.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Plain JDBC connections to the configured database. The driver comes from the class path (bundled) or from the
 * jars in FISHEYE_INST/lib (user); a driver from those jars is registered with DriverManager so the pool finds it.
 */
public class DatabaseConfigDBControlConnectionProvider implements DBControlConnectionProvider {
    private final DatabaseConfig dbConfig;
    /**
     * Null until getDriver first succeeds, then kept for the life of the provider.
     */
    private Driver driver;

    public DatabaseConfigDBControlConnectionProvider(DatabaseConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public Connection getConnection() throws ClassNotFoundException, SQLException {
        // By the JDBC contract Driver.connect returns null rather than throwing for a URL it does
        // not handle, hence the explicit check.
        Connection conn = getDriver().connect(dbConfig.getJdbcURL(), dbConfig.getDriverProperties());
        if (conn == null) {
            throw new SQLException("The driver " + dbConfig.getJdbcDriverClass() + " does not accept " + dbConfig.getJdbcURL());
        }
        return conn;
    }

    public Connection getMaintenanceConnection() throws ClassNotFoundException, SQLException {
        return getConnection();
    }

    /**
     * An embedded HSQL database is closed, so its files are complete when the pool is gone.
     */
    public void shutdown() {
        // If no driver was ever loaded, no connection was made, so the step is skipped instead of
        // loading a driver just to stop the database.
        if (dbConfig.getType() == DBType.HSQL && driver != null) {
            // A new connection carries the SHUTDOWN statement; any failure is logged as a warning,
            // so this method never throws.
            try (Connection conn = getConnection(); Statement s = conn.createStatement()) {
                s.execute("SHUTDOWN");
            } catch (Exception e) {
                Logs.APP_LOG.warn("Could not shut down the HSQL database: " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create, and register, at most one driver.
     */
    private synchronized Driver getDriver() throws ClassNotFoundException, SQLException {
        if (driver == null) {
            ClassLoader loader = getClass().getClassLoader();
            if (DriverSource.USER.toString().equals(dbConfig.getDriverSource())) {
                // For a user driver, the loader adds the jars in FISHEYE_INST/lib and then the
                // type's jars under lib/dbdrivers of the application home, with this class's
                // loader as its parent.
                FishEyeClassLoader fcl = new FishEyeClassLoader(loader);
                try {
                    fcl.addJarsFromDir(new File(AppConfig.getInstanceDir(), "lib"));
                    dbConfig.getType().addDriverJars(fcl, new File(AppConfig.getAppHome(), "lib/dbdrivers"));
                } catch (MalformedURLException e) {
                    throw new SQLException(e);
                }
                loader = fcl;
            }
            // Passing true runs the driver class's static initializer.
            Class<?> driverClass = Class.forName(dbConfig.getJdbcDriverClass(), true, loader);
            try {
                // The driver is created directly rather than looked up through DriverManager, so
                // the loader chosen above decides which class is used.
                driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Cannot create driver " + driverClass.getName(), e);
            }
            // A shim is registered only when a loader other than this class's defined the driver;
            // because the driver is cached, this happens once per provider.
            if (driverClass.getClassLoader() != getClass().getClassLoader()) {
                DriverManager.registerDriver(new DriverShim(driver));
            }
        }
        return driver;
    }

    /**
     * DriverManager only hands out drivers of the caller's class loader: this one stands for a driver from lib/.
     */
    private static class DriverShim implements Driver {
        /**
         * The shim adds no behaviour of its own: each method below passes its arguments straight
         * through to this driver.
         */
        private final Driver driver;

        DriverShim(Driver driver) {
            this.driver = driver;
        }

        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
