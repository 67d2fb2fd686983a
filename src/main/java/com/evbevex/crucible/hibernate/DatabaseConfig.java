/*
 * Holds one database's connection settings. The constructor takes the type, URL and credentials
 * and then lets the DBType fill in defaults for that type, which later setters may override.
 * getDriverProperties builds a new Properties object on each call from the parameters and
 * credentials, while getProperties returns one shared, mutable object.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.config1.DriverSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * The connection settings of the product database.
 */
public class DatabaseConfig {
    private DBType type;
    private String dialect;
    private String jdbcDriverClass;
    private String jdbcURL;
    private String username;
    private String password;
    private String params;
    /**
     * Unless changed by setDriverSource or setPoolSize, the driver is the bundled one and the pool
     * holds between 5 and 20 connections.
     */
    private String driverSource = DriverSource.BUNDLED.toString();
    private int minPoolSize = 5;
    private int maxPoolSize = 20;
    /**
     * Neither flag has a setter in this class, so both stay false here.
     */
    private boolean showSQL;
    private boolean generateStatistics;
    private final Properties properties = new Properties();

    public DatabaseConfig(DBType type, String jdbcURL, String username, String password) {
        this.type = type;
        this.jdbcURL = jdbcURL;
        this.username = username;
        this.password = password;
        // This runs last, after every field above is set, so the type can read them; whatever it
        // sets can still be overwritten by later setters, as readConfig does for the dialect and
        // driver.
        type.applyConnectionPropsTo(this);
    }

    public DBType getType() {
        return type;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    public void setJdbcDriverClass(String jdbcDriverClass) {
        this.jdbcDriverClass = jdbcDriverClass;
    }

    public String getJdbcURL() {
        return jdbcURL;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * The driver's connection properties: user, password and the parameters, one name=value a line.
     */
    public Properties getDriverProperties() {
        // A new object on each call, so a caller that changes the result does not affect later
        // calls.
        Properties props = new Properties();
        if (params != null) {
            try {
                // This uses the Properties.load format: "ssl=true" and "connectTimeout=10" on two
                // lines become two entries, and ':' or whitespace also separate name and value,
                // while '#' starts a comment.
                props.load(new StringReader(params));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // User and password are set after loading, so they replace any "user=" or "password=" in
        // the parameters; null becomes "".
        props.setProperty("user", username == null ? "" : username);
        props.setProperty("password", password == null ? "" : password);
        return props;
    }

    public String getDriverSource() {
        return driverSource;
    }

    public void setDriverSource(String driverSource) {
        this.driverSource = driverSource;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Nothing checks that min is at most max.
     */
    public void setPoolSize(int minPoolSize, int maxPoolSize) {
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    public boolean isShowSQL() {
        return showSQL;
    }

    public boolean isGenerateStatistics() {
        return generateStatistics;
    }

    /**
     * Further Hibernate and pool properties, laid over the ones Config sets.
     */
    public Properties getProperties() {
        // This is the live object, so callers add entries to it directly.
        return properties;
    }
}
