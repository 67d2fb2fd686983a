/*
 * Holds a fixed snapshot of a database's configuration, state, type and schema version, set once
 * in the constructor, plus an optional throwable whose message toString appends.
 */
package com.evbevex.crucible.hibernate;

public class DefaultDBInfo implements DBInfo {
    private final DatabaseConfig dbConfig;
    private final DBState state;
    private final DBType type;
    private final Integer version;
    /**
     * Only its message is used, and only in toString; when it is null, nothing is appended.
     */
    private final Throwable startersStacktrace;

    public DefaultDBInfo(DatabaseConfig dbConfig, DBState state, DBType type, Integer version, Throwable startersStacktrace) {
        this.dbConfig = dbConfig;
        this.state = state;
        this.type = type;
        this.version = version;
        this.startersStacktrace = startersStacktrace;
    }

    public DatabaseConfig getConnectionInfo() {
        return dbConfig;
    }

    public DBState state() {
        return state;
    }

    public DBType type() {
        return type;
    }

    public Integer currentVersion() {
        return version;
    }

    public String toString() {
        // The type, URL, state and version are joined by spaces; a null version prints as "null".
        return type + " " + dbConfig.getJdbcURL() + " " + state + " version " + version
                + (startersStacktrace == null ? "" : " " + startersStacktrace.getMessage());
    }
}
