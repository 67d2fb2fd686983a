package com.evbevex.crucible.hibernate;

/**
 * Tells which product database the program runs on, so that indexes built from another one are rebuilt.
 */
public class DbVersionManager {
    private final DBControlFactory dbControlFactory;

    public DbVersionManager(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    /** A number that differs between databases and schema versions. */
    public int getDbTimeStamp() {
        DBInfo info = dbControlFactory.getCurrentControl().getInfo();
        // String.hashCode of "<url>:<version>", e.g. "jdbc:hsqldb:x:12". Equal URL and version
        // always give the same number. A null version enters as "null".
        return (HibernateUtil.getCfg().getProperty("hibernate.connection.url") + ":" + info.currentVersion()).hashCode();
    }
}
