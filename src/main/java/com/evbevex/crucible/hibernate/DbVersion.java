package com.evbevex.crucible.hibernate;

public class DbVersion {

    // Keep this up to date
    private static int DATABASE_VERSION = 106;

    public static final int DATABASE_VERSION_ID = 1;
    public static final int DATABASE_TIMESTAMP_ID = 2;


    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Always 1, matching DATABASE_VERSION_ID, whatever was stored.
     */
    public Integer getId() {
        return 1;
    }

    // values are fixed; the setter ignores its argument
    private void setId(Integer id) {
    }

    /**
     * Every instance reports the static constant, currently 106, not a stored value.
     */
    public Integer getVersion() {
        return DATABASE_VERSION;
    }

    // values are fixed; the setter ignores its argument
    private void setVersion(Integer version) {
    }
}
