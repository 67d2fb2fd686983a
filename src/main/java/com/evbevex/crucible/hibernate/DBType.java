/*
 * Describes each supported database back end as an enum constant carrying its display name,
 * minimal schema version, JDBC driver class, Hibernate dialect, URL template and extra connection
 * parameters, and checks whether a live connection meets the character-set and
 * transaction-isolation expectations. The constructor formats an example URL from each template
 * once, while getUrlFromTemplate formats real URLs on demand. Overrides run a metadata query
 * through doQuery or doQueryForCurrentCatalog, compare the single string returned with accepted
 * values, and log an error before returning false. The Visitor lets callers branch on the back end
 * without a switch, and getForDatabaseType maps a configuration value back to its constant.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public enum DBType {
    HSQL("hsql", 1, DatabaseType.Type.HSQL, "org.hsqldb.jdbcDriver",
            "com.evbevex.crucible.hibernate.dialects.FecruHSQLDialect",
            "jdbc:hsqldb:%s", new Object[]{"/path/to/db"},
            "hsqldb.default_table_type=memory",
            "hsqldb.log_size=10",
            "sql.enforce_strict_size=true") {

        // HSQL is accepted without querying the connection, so the connection argument is not
        // used.
        public boolean isUTF8AndCaseSensitive(Connection c) {
            return true;
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitHsql();
        }

        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            // no driver jars are added for HSQL
        }
    },
    MYSQL("MySQL", 42, DatabaseType.Type.MYSQL, "com.mysql.jdbc.Driver",
            "com.evbevex.crucible.hibernate.dialects.FeCruMySQL5InnoDBDialect",
            "jdbc:mysql://%s:%d/%s", new Object[]{"host", 3306, "dbname"},
            "useUnicode=true",
            "characterEncoding=UTF8",
            "connectionCollation=UTF8_bin"
    ) {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            // Column 2 is read because the statement returns a name column followed by a value
            // column, so the collation text comes from the second.
            String collation = doQuery(c, "show variables where variable_name = 'collation_database'", 2);

            if("utf8_bin".equals(collation) || "utf8mb3_bin".equals(collation)) { // MariaDB 10.6+ names utf8 utf8mb3
                return true;
            }

            Logs.APP_LOG.error("MySQL DB is using collation '" + collation + "'");
            return false;
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitMySQL();
        }
    },
    /**
     * No trailing parameter strings are passed here, so the varargs array is empty and params
     * becomes an empty string.
     */
    ORACLE("Oracle", 71, DatabaseType.Type.ORACLE, "oracle.jdbc.OracleDriver",
            "com.evbevex.crucible.hibernate.dialects.OracleLargeStringsDialect",
            "jdbc:oracle:thin:@%s:%d:%s", new Object[]{"localhost", 1521, "dbname"}) {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            // A null charset, from a query with no rows, fails both comparisons and ends in the
            // logged false.
            String charset = doQuery(c, "select value from nls_database_parameters where parameter='NLS_CHARACTERSET'", 1);

            if ("AL32UTF8".equals(charset) || "UTF8".equals(charset)) {
                return true;
            }

            Logs.APP_LOG.error("Oracle is using collation '" + charset + "'");
            return false;
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitOracle();
        }
    },
    POSTGRESQL("PostgreSQL", 42, DatabaseType.Type.POSTGRESQL, "org.postgresql.Driver",
            "org.hibernate.dialect.PostgreSQLDialect",
            "jdbc:postgresql://%s:%d/%s", new Object[]{"localhost", 5432, "dbname"}) {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            String encoding = doQuery(c, "show server_encoding", 1);

            if ("UTF8".equals(encoding) || "UNICODE".equals(encoding)) {
                return true;
            }

            Logs.APP_LOG.error("PostgreSQL DB is using server encoding '" + encoding + "'");
            return false;
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitPostgresSQL();
        }
    },
    /**
     * The three SQL Server constants share one driver class and URL template; they differ in
     * config type, dialect and display name.
     */
    SQLSERVER2005("SQLServer 2005", 72, DatabaseType.Type.SQLSERVER_2005, "net.sourceforge.jtds.jdbc.Driver",
            "com.evbevex.crucible.hibernate.dialects.SQLServerUnicodeDialect",
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", new Object[]{"localhost", 1433, "dbname"})
    {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            return isSqlServerCollationCaseSensitive(c);
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSQLServer2005();
        }

        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }
    },
    SQLSERVER2008("SQLServer 2008", 72, DatabaseType.Type.SQLSERVER_2008, "net.sourceforge.jtds.jdbc.Driver",
            "com.evbevex.crucible.hibernate.dialects.SQLServer2008UnicodeDialect",
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", new Object[]{"localhost", 1433, "dbname"})
    {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            return isSqlServerCollationCaseSensitive(c);
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSQLServer2008();
        }

        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }
    },
    /**
     * Reuses the 2008 dialect, visitor branch and DDL directory, so code written for 2008 also
     * serves 2012 and newer.
     */
    SQLSERVER2012("SQLServer 2012 or newer", 72, DatabaseType.Type.SQLSERVER_2012, "net.sourceforge.jtds.jdbc.Driver",
            "com.evbevex.crucible.hibernate.dialects.SQLServer2008UnicodeDialect",
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", new Object[]{"localhost", 1433, "dbname"})
    {
        public boolean isUTF8AndCaseSensitive(Connection c) throws SQLException {
            return isSqlServerCollationCaseSensitive(c);
        }

        public <T> T accept(Visitor<T> visitor) {
            // Dispatches to the 2008 branch because the visitor declares no method of its own for
            // 2012.
            return visitor.visitSQLServer2008();
        }

        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }

        // Overrides the default so DDL scripts are taken from the SQLSERVER_2008 directory rather
        // than one named after this constant's config type.
        public String getDdlDirectory() {
            return DatabaseType.Type.SQLSERVER_2008.toString().toUpperCase();
        }
    };

    /**
     * to display in ui
     */
    private final String displayName;

    /**
     * this database version will be used as minimal version for creating schema in db
     */
    private final int firstDbVersion;

    /**
     * used for connecting to db
     */
    private final String driver;

    /**
     * used by hibernate
     */
    private final String dialect;

    /**
     * template with parameter place holders
     */
    private String urlTemplate;

    /**
     * example of url, parameters substituted with example params
     */
    private final String exampleUrl;

    /**
     * list of additional parameters, required to connect to db
     */
    private final String params;


    /**
     * Links the constant to the configuration enum; getForDatabaseType, getConfigEnumName and the
     * default getDdlDirectory all read it.
     */
    private final DatabaseType.Type.Enum dbConfigType;

    DBType(String displayName,
           int firstVersion,
           DatabaseType.Type.Enum dbConfigType,
           String driver,
           String dialect,
           String urlTemplate,
           Object[] exampleUrlParams,
           String... params)
    {
        this.displayName = displayName;
        this.firstDbVersion = firstVersion;
        this.driver = driver;
        this.dialect = dialect;
        this.urlTemplate = urlTemplate;
        // The example parameters must match the template's placeholders in type and order, such as
        // a string, an int for %d, then a string; a mismatch throws when the enum class
        // initialises.
        this.exampleUrl = String.format(urlTemplate, exampleUrlParams);
        // Joining with a newline gives one key=value pair per line, the form later passed to
        // DatabaseConfig.setParams.
        this.params = params == null ? "" : StringUtils.join(params, "\n");
        this.dbConfigType = dbConfigType;
    }

    /**
     * Each constant calls exactly one visitor method, so results are chosen per back end without a
     * switch statement.
     */
    public abstract <T> T accept(Visitor<T> visitor);

    public String toString() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Falls back to the lowercased display name only when no config type is set; otherwise the
     * config enum's own text is used.
     */
    public String getConfigEnumName() {
        return dbConfigType == null ? getDisplayName().toLowerCase(Locale.US) : dbConfigType.toString();
    }

    public int getMinimalSchemaVersion() {
        return firstDbVersion;
    }

    public String getDriver() {
        return driver;
    }

    public String getDialect() {
        return dialect;
    }

    public String getParams() {
        return params;
    }

    public String getUrlFromTemplate(Object... args) {
        return String.format(urlTemplate, args);
    }

    public String getExampleUrl() {
        return exampleUrl;
    }

    public DatabaseType.Type.Enum getDbConfigType() {
        return dbConfigType;
    }

    /**
     * Copies dialect, driver class and params into the supplied config; params come from the
     * constructor, which never stores null, so they are always set.
     */
    public void applyConnectionPropsTo(DatabaseConfig dbConfig) {
        dbConfig.setDialect(getDialect());
        dbConfig.setJdbcDriverClass(getDriver());
        if(getParams() != null) {
            dbConfig.setParams(getParams());
        }
    }

    /**
     * Compares by reference and returns the first match in declaration order, or null when the
     * value belongs to no constant.
     */
    public static DBType getForDatabaseType(DatabaseType.Type.Enum databaseType) {

        for (DBType dbType : values()) {
            if(dbType.getDbConfigType() == databaseType) {
                return dbType;
            }
        }

        return null;
    }

    /**
     * Each constant supplies its own check, and a false result has already been logged by the time
     * it returns.
     */
    public abstract boolean isUTF8AndCaseSensitive(Connection c) throws SQLException;

    /**
     * Default for back ends with no isolation requirement; only the SQL Server constants replace
     * it.
     */
    public boolean isTxIsolationOptimal(Connection c) throws SQLException {
        return true;
    }

    /**
     * Runs a fixed query and returns the chosen column of the first row only; later rows are
     * ignored, and an empty result logs an error and gives null.
     */
    private static String doQuery(Connection c, String query, int column) throws SQLException {
        Statement s = null;
        ResultSet rs = null;

        try {
            s = c.createStatement();
            rs = s.executeQuery(query);

            if (rs.next()) {
                return rs.getString(column);
            }

            Logs.APP_LOG.error(query + " didn't return any rows.");
            return null;
        } finally {
            if (rs != null) {
                JDBCHelper.closeQuietly(rs);
            }

            if (s != null) {
                JDBCHelper.closeQuietly(s);
            }
        }
    }

    /**
     * The query must hold exactly one placeholder, which is bound to the connection's current
     * catalog so the lookup targets the database actually connected to.
     */
    private static String doQueryForCurrentCatalog(Connection c, String query, int column) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Read before the statement is prepared; if getCatalog throws, nothing has been opened
        // yet.
        String schemaName = c.getCatalog();

        try {
            ps = c.prepareStatement(query);
            ps.setString(1, schemaName);
            rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getString(column);
            }

            Logs.APP_LOG.error(query + " didn't return any rows.");
            return null;
        } finally {
            if (rs != null) {
                JDBCHelper.closeQuietly(rs);
            }

            if (ps != null) {
                JDBCHelper.closeQuietly(ps);
            }
        }
    }

    /**
     * Default driver location is a subdirectory named after the lowercased constant, for example
     * ORACLE loads jars from bundledDriverDir/oracle.
     */
    public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
        fcl.addJarsFromDir(new File(bundledDriverDir, this.name().toLowerCase(Locale.US)));
    }

    /**
     * Looks up the current database's collation in sys.databases via its catalog name and accepts
     * it only if it has a case-sensitive or binary marker, for example Latin1_General_CS_AS passes
     * while Latin1_General_CI_AS is logged and rejected.
     */
    static boolean isSqlServerCollationCaseSensitive(Connection c) throws SQLException {
        String collation = doQueryForCurrentCatalog(c, "select collation_name from sys.databases where name = ?", 1);

        // Accepts any collation whose name contains a case-sensitive or binary marker anywhere.
        if((collation.contains("_CS")) || (collation.contains("_BIN")) || (collation.contains("_BIN2"))) {
            return true;
        }

        Logs.APP_LOG.error("SQLServer DB is using a collation which is not case sensitive: '" + collation + "'");
        return false;
    }

    /**
     * Reads the read-committed-snapshot flag of the current database; only a value read as the
     * string "1" counts as on.
     */
    static boolean isReadCommittedSnapshotOn(Connection c) throws SQLException {
        String txIsolation = doQueryForCurrentCatalog(
                c, "select is_read_committed_snapshot_on from sys.databases where name = ?", 1);

        if("1".equals(txIsolation)) {
            return true;
        }

        Logs.APP_LOG.error("SQLServer DB is using a default transaction isolation level which may lead to " +
                "performance issues.  See https://confluence.atlassian.com/display/FISHEYE/Migrating+to+SQL+Server.");

        return false;
    }

    /**
     * Uppercases the config type's text to name the directory holding this back end's DDL scripts.
     */
    public String getDdlDirectory() {
        return getDbConfigType().toString().toUpperCase();
    }

    /**
     * One method per back end branch; SQLSERVER2012 reuses visitSQLServer2008, so there are six
     * methods for seven constants.
     */
    public interface Visitor<T> {
        T visitHsql();
        T visitMySQL();
        T visitPostgresSQL();
        T visitOracle();
        T visitSQLServer2005();
        T visitSQLServer2008();
    }

    /**
     * Routes every back end to visitDefault, so a subclass overrides only the branches whose
     * result differs.
     */
    public static abstract class VisitorAdapter<T> implements Visitor<T> {

        public abstract T visitDefault();

        public T visitHsql() {
            return visitDefault();
        }

        public T visitMySQL() {
            return visitDefault();
        }

        public T visitPostgresSQL() {
            return visitDefault();
        }

        public T visitOracle() {
            return visitDefault();
        }

        public T visitSQLServer2005() {
            return visitDefault();
        }

        public T visitSQLServer2008() {
            return visitDefault();
        }
    }
}
