/*
 * start reads config.xml into a DatabaseConfig, builds a DefaultDBControl for it through
 * makeControl, stores it as the current control and only then starts it. stop acts only if some
 * control has been set. readConfig maps the configuration types onto DatabaseConfig, and getSqlDir
 * finds the schema scripts handed to each control. changeState and addErrorMessage do nothing but
 * log.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The product database of the running server (the "dbControlFactory" bean): made from config.xml's
 * &lt;database&gt; (embedded HSQL in FISHEYE_INST/var/data/crudb when there is none), created when empty,
 * checked and started with the server and stopped with it.
 */
public class DBControlFactory {
    /**
     * Volatile, so threads calling getCurrentControl see the control that start set without taking
     * a lock.
     */
    private volatile DBControl currentControl;

    public void start() throws CruDBException {
        // The control is stored before it starts, so getCurrentControl already returns it while it
        // starts, and it stays set even when start throws.
        setCurrentControl(makeControl(readConfig(AppConfig.getsConfig())));
        currentControl.start();
    }

    public void stop() throws CruDBException {
        if (currentControl != null) {
            currentControl.stop();
        }
    }

    public DBControl makeControl(DatabaseConfig dbConfig) {
        // The upgrade callback only logs the version that DbVersion reports.
        DefaultDBControl control = DefaultDBControl.newInstance(dbConfig, getSqlDir(),
                (conn, type) -> Logs.APP_LOG.info("Database upgraded to version " + DbVersion.getDatabaseVersion()),
                new DbUpgradeLogManager());
        // Gives the control a reference back to this factory.
        control.setDbControlFactory(this);
        return control;
    }

    public DBControl getCurrentControl() {
        return currentControl;
    }

    public void setCurrentControl(DBControl control) {
        currentControl = control;
    }

    /**
     * Called by the current control when its database starts or stops.
     */
    public void changeState(boolean started) {
        Logs.APP_LOG.debug("Database " + (started ? "started" : "stopped"));
    }

    public void addErrorMessage(String message) {
        Logs.APP_LOG.error(message);
    }

    static DatabaseConfig readConfig(RootConfig rootConfig) {
        DatabaseType db = rootConfig.getConfig().getDatabase();
        ConnectionType conn = db == null ? null : db.getConnection();
        // A missing <database> and a <database> with no <connection> both fall back to embedded
        // HSQL with user "sa" and an empty password, at a URL built from the type's template and
        // the absolute path of var/data/crudb/crucible.
        if (conn == null) {
            File dbDir = new File(AppConfig.getVarDir(), "data/crudb");
            DBType type = DBType.HSQL;
            return new DatabaseConfig(type, type.getUrlFromTemplate("file:" + new File(dbDir, "crucible").getAbsolutePath()), "sa", "");
        }
        DBType type = DBType.getForDatabaseType(db.getType());
        DatabaseConfig config = new DatabaseConfig(type, conn.getJdbcurl(), conn.getUsername(), conn.getPassword());
        // The dialect and driver are replaced only when config.xml names them; otherwise the
        // defaults that DBType filled in within the DatabaseConfig constructor stay.
        if (conn.getDialect() != null) {
            config.setDialect(conn.getDialect());
        }
        if (conn.getDriver() != null) {
            config.setJdbcDriverClass(conn.getDriver());
        }
        config.setDriverSource(conn.getDriverSource().toString());
        // Unboxing with intValue throws NullPointerException if either pool size is absent, just
        // as toString does on an absent driver source.
        config.setPoolSize(conn.getMinPoolSize().intValue(), conn.getMaxPoolSize().intValue());
        if (db.isSetParameters()) {
            config.setParams(db.getParameters());
        }
        return config;
    }

    /**
     * The schema scripts: sql/TYPE/schema/*_VERSION.sql on the class path.
     */
    static File getSqlDir() {
        try {
            // This holds only while /sql is a directory on disk: File(URI) throws
            // IllegalArgumentException for a URI that is not file:, and a missing resource gives a
            // null URL.
            return new File(DBControlFactory.class.getResource("/sql").toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
