/*
 * Controls the lifecycle of the application database as a small state machine held in
 * currentState, with the schema version in version and the last error text in message. The
 * constructor connects once, reads the version table and starts in NO_DB, NO_TABLES or STOPPED.
 * start() builds an empty schema from SQL script files (tables, then constraints, then data), runs
 * per-version upgrade scripts until the stored version matches the code's, then sets up Hibernate
 * and moves to STARTED; stop(), dropTables() and readOnly() move between the other states. Every
 * script goes through executeScript, which parses a line-based format with variables, procedure
 * blocks and a stop marker and runs it in one transaction. OracleDBControl is chosen for
 * DBType.ORACLE and can rewrite statements through processCommand.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.hibernate.upgrade.UpgradeTask;
import com.evbevex.crucible.hibernate.upgrade.UpgradeTaskManager;
import com.evbevex.crucible.hibernate.upgrade.checks.UpgradeCheckManager;
import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class DefaultDBControl implements DBControl {
    /**
     * Volatile so a state change made by one thread is visible to readers in others; lifecycle
     * methods check this value before acting and set it afterwards.
     */
    protected volatile DBInfo.DBState currentState;

    protected volatile DBType currentDBType;

    /**
     * Schema version read back from the CRUVERSION or CRU_VERSION table; null when neither table
     * exists. It is re-read after table creation and after each upgrade step.
     */
    protected volatile Integer version = null;

    protected final DatabaseConfig dbConfig;

    protected final DBControlConnectionProvider connectionProvider;

    /**
     * Root folder holding the per-database DDL folders that makeDBScriptFile resolves against.
     */
    protected File sqlDir;

    /**
     * Text of the last connection or version-check failure; it is embedded in the
     * IllegalStateException thrown for NO_DB.
     */
    protected String message = "";

    /**
     * A Throwable built but never thrown, recording the stack and time of the last successful
     * start(); handed to DefaultDBInfo.
     */
    protected Throwable startersStacktrace;

    /**
     * Optional listener told changeState(true) after start and changeState(false) on stop; when
     * null those calls are skipped.
     */
    protected DBControlFactory dbControlFactory;

    private UpgradeCheckManager upgradeCheckManager;
    private final DbUpgradeLogManager dbUpgradeLogManager;

    /**
     * Kinds of SQL script; the four constants built with the no-argument constructor live under
     * "schema", upgrade lives under "upgrade".
     */
    public enum DBScriptType {
        drop,
        tables,
        constraints,
        data,
        upgrade("upgrade");

        private final String parent;

        DBScriptType() {
            this("schema");
        }

        DBScriptType(String parent) {
            this.parent = parent;
        }

        /**
         * For example tables gives "/schema/tables_" and upgrade gives "/upgrade/upgrade_";
         * makeDBScriptFile appends the version and ".sql".
         */
        public String getParentDirAndFilePrefix() {
            return "/" + parent + "/" + name() + "_";
        }
    }

    public static DefaultDBControl newInstance(DatabaseConfig dbConfig, File sqlDir, UpgradeCheckManager upgradeCheckManager, DbUpgradeLogManager dbUpgradeLogManager) {
        // Convenience overload that builds the connection provider from the same config.
        return newInstance(dbConfig, new DatabaseConfigDBControlConnectionProvider(dbConfig), sqlDir, upgradeCheckManager, dbUpgradeLogManager);
    }

    public static DefaultDBControl newInstance(DatabaseConfig dbConfig, DBControlConnectionProvider connectionProvider, File sqlDir, UpgradeCheckManager upgradeCheckManager, DbUpgradeLogManager dbUpgradeLogManager) {
        // Only the type in the config picks the subclass; every other type gets this class.
        if (dbConfig.getType() == DBType.ORACLE) {
            return new OracleDBControl(dbConfig, connectionProvider, sqlDir, upgradeCheckManager, dbUpgradeLogManager);
        } else {
            return new DefaultDBControl(dbConfig, connectionProvider, sqlDir, upgradeCheckManager, dbUpgradeLogManager);
        }
    }

    /**
     * Connects eagerly and never throws on a connection failure; it records NO_DB and the error
     * text so later calls can report it.
     */
    protected DefaultDBControl(DatabaseConfig dbConfig, DBControlConnectionProvider connectionProvider, File sqlDir, UpgradeCheckManager upgradeCheckManager, DbUpgradeLogManager dbUpgradeLogManager) {
        this.dbConfig = dbConfig;
        this.sqlDir = sqlDir;
        this.connectionProvider = connectionProvider;
        this.upgradeCheckManager = upgradeCheckManager;
        this.currentDBType = dbConfig.getType();
        this.dbUpgradeLogManager = dbUpgradeLogManager;

        Connection conn = null;
        try {
            conn = this.connectionProvider.getConnection();
            // checkVersion returns null when no version table exists, which becomes NO_TABLES
            // below.
            version = checkVersion(conn);
        } catch (Exception e) {
            currentState = DBInfo.DBState.NO_DB;
            message = String.format("Unable to connect to %s database %s: %s: %s",
                    currentDBType.getDisplayName(),
                    dbConfig.getJdbcURL(),
                    e.getClass().getName(), e.getMessage());

            // A ClassNotFoundException here means the JDBC driver class could not be loaded.
            if (e instanceof ClassNotFoundException) {
                // The MySQL driver is not bundled: switch the config to a user-supplied driver and shut down
                if (currentDBType.equals(DBType.MYSQL) && dbConfig.getDriverSource().equals(DriverSource.BUNDLED.toString())) {
                    // This call ends the process with System.exit(1), so the logging below is only
                    // reached on the other branch.
                    updateMySQLConfigAndShutdown();
                } else {
                    message = message + ": is the database driver jar file properly installed in the FISHEYE_INST/lib directory?";
                }
            }

            Logs.APP_LOG.error(message, e);
            Logs.APP_LOG.debug("Exception connecting to DB", e);
            // Returning here skips the state choice below, so the state stays NO_DB; the finally
            // block still closes the connection.
            return;
        } finally {
            closeConnection(conn);
        }

        if (version == null) {
            currentState = DBInfo.DBState.NO_TABLES;
        } else {
            currentState = DBInfo.DBState.STOPPED;
        }
    }

    /**
     * Prints guidance about installing the driver, switches the saved config's driver source to
     * USER when a config file exists, and always ends the process with exit status 1, even if
     * saving fails.
     */
    private void updateMySQLConfigAndShutdown() {
        try {
            RootConfig rootConfig = AppConfig.getsConfig();
            File configFile = rootConfig.getConfigFile();

            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("************************************************************************************************************************");
            Logs.APP_LOG.info("     Due to license restrictions the MySQL JDBC driver can not be bundled with FishEye/Crucible.");
            Logs.APP_LOG.info("     Please download the driver from   http://dev.mysql.com/downloads/connector/j/ ");
            Logs.APP_LOG.info("     and install it to the FISHEYE_INST/lib directory: " + AppConfig.getInstanceDir() + File.separatorChar + "lib.");
            Logs.APP_LOG.info("     See this page for more information: https://confluence.atlassian.com/display/FISHEYE/Migrating+to+MySQL+Enterprise+Server");
            Logs.APP_LOG.info("");

            // The config is only rewritten when it is backed by a real file on disk; otherwise
            // only the message is printed.
            if (configFile != null && configFile.isFile()) {
                rootConfig.getConfig().getDatabase().getConnection().setDriverSource(DriverSource.USER);
                rootConfig.saveConfig();
                Logs.APP_LOG.info("     The database settings in config.xml have been upgraded. Please restart FishEye/Crucible.");
            }
        } catch (Exception e) {
            Logs.APP_LOG.info("     Error while updating your configuration. Your database settings were not changed.");
            Logs.APP_LOG.info("     Please edit your config.xml file directly (make a backup before editing):");
            Logs.APP_LOG.info("     set driverSource=\"user\" for the <connection> element.");
            Logs.APP_LOG.error("     Error was:", e);
        } finally {
            Logs.APP_LOG.info("************************************************************************************************************************");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("");
            // Placed in finally so the process stops on both the success and failure paths.
            System.exit(1);
        }
    }

    public void setDbControlFactory(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    public String getErrorMessage() {
        return message;
    }

    /**
     * Takes a fresh connection straight from the provider, bypassing the NO_DB check in
     * getConnection, runs op with it, and always closes it afterwards (rolling back first if
     * auto-commit is off).
     */
    public <T> T withConnection(JdbcOp<T> op) throws SQLException {
        Connection conn = null;

        try {
            conn = connectionProvider.getConnection();

            return op.withConnection(conn);
        } catch (ClassNotFoundException e) {
            Logs.APP_LOG.error("Error getting connection", e);

            // A missing driver class is wrapped so callers only have to handle SQLException;
            // initCause keeps the original.
            SQLException sqlE = new SQLException("Error getting connection");
            sqlE.initCause(e);

            throw sqlE;
        } finally {
            closeConnection(conn);
        }
    }

    public DBInfo getInfo() {
        // Builds a new snapshot on each call, so later state changes do not alter a DBInfo already
        // returned.
        return new DefaultDBInfo(dbConfig, currentState, currentDBType, version, startersStacktrace);
    }

    public DatabaseConfig getConfig() {
        return dbConfig;
    }

    public boolean isEmpty() {
        return DBInfo.DBState.NO_TABLES.equals(currentState);
    }

    public boolean isRunning() {
        return DBInfo.DBState.STARTED.equals(currentState);
    }

    public boolean isStopped() {
        return DBInfo.DBState.STOPPED.equals(currentState);
    }

    /**
     * Toggles between STARTED and READ_ONLY; any other starting state throws
     * IllegalStateException.
     */
    public void readOnly(boolean readOnly) throws IllegalStateException {
        if (readOnly) {
            makeReadOnly();
        } else {
            makeWritable();
        }
    }

    private void makeReadOnly() throws IllegalStateException {
        // Only a STARTED database can go read-only; READ_ONLY itself does not count as running.
        if (isRunning()) {
            currentState = DBInfo.DBState.READ_ONLY;
            HibernateUtil.makeReadOnly();
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.STARTED.name(), currentState.name())
            );
        }
    }

    private void makeWritable() throws IllegalStateException {
        // Only READ_ONLY can return to STARTED, which reverses makeReadOnly.
        if (DBInfo.DBState.READ_ONLY.equals(currentState)) {
            currentState = DBInfo.DBState.STARTED;
            HibernateUtil.makeWritable();
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.READ_ONLY.name(), currentState.name())
            );
        }
    }

    /**
     * State: Run => Stopped
     */
    public void stop() throws CruDBException {
        // Console logging is set to INFO so the shutdown message below is shown.
        Logs.setConsoleLevel(Level.INFO);
        Logs.APP_LOG.info("Shutdown in progress...");
        // Hibernate teardown and the listener call happen only from STARTED; a READ_ONLY database
        // does not count as running and skips them.
        if (isRunning()) {
            if (dbControlFactory != null) {
                dbControlFactory.changeState(false);
            }

            currentState = DBInfo.DBState.STOPPED;
            HibernateUtil.closeSession();
            HibernateUtil.destroy();
        }

        // Runs in every state, so the provider is shut down even when the database was never
        // started.
        connectionProvider.shutdown();
    }

    /**
     * State: Stopped => Run
     */
    public void start() throws CruDBException, IllegalStateException {
        // Targets the schema version this code expects.
        start(DbVersion.getDatabaseVersion());
    }

    /**
     * State: Stopped => Run
     */
    public void start(final int version) throws CruDBException, IllegalStateException {
        // Works through states in order: NO_TABLES leads to creation, STOPPED leads to upgrade and
        // start, any other state throws.
        Logs.APP_LOG.info("Starting database...");

        // Exits the process unless the database is UTF-8 and case-sensitive; in NO_DB,
        // getConnection throws IllegalStateException here first.
        validateConnectionAndExitOnFailure();

        // createTables moves NO_TABLES to NO_CONSTRAINTS, addConstraints moves it to STOPPED, and
        // addInitData keeps STOPPED, so a fresh database falls straight into the start branch
        // below.
        if (isEmpty()) {
            createTables(version);
            addConstraints(version);
            addInitData(version);
        }
        if (isStopped()) {
            // Compares the stored version with the required one: with stored 5 and required 7 the
            // upgrade runs; with stored 8 and required 7 starting is refused, since downgrades are
            // not supported.
            if (this.version < version) {
                upgrade(version);
            } else if (this.version > version) {
                throw new IllegalStateException(makeVersionErrorMessage("starting", version));
            }
            // Hibernate is only set up once the schema is at the required version.
            HibernateUtil.setUp(dbConfig);

            currentState = DBInfo.DBState.STARTED;
            Logs.APP_LOG.info("Database started.");

            startersStacktrace = new Throwable("started at " + new Date());

            if (dbControlFactory != null) {
                dbControlFactory.changeState(true);
            }
        } else {
            if (DBInfo.DBState.NO_DB.equals(currentState)) {
                throw new IllegalStateException(
                        String.format("Database not available (%s). Current state: %s", message, currentState.name())
                );
            } else {
                throw new IllegalStateException(
                        String.format("Database must be in %s state, currently %s", DBInfo.DBState.STOPPED.name(), currentState.name())
                );
            }
        }
    }

    /**
     * Reports the stored version field next to the expected one, for example "is 8, but it should
     * be 7 or below".
     */
    private String makeVersionErrorMessage(String operation, int expectedVersion) {
        return String.format("Problem %s the database : The current database schema version is %s, but it should be %s or below. Downgrading of the database is not supported. Please visit %s for information on restoring from a backup", operation, version, expectedVersion, HelpUtil.getFishEyeHelpPath("fisheye.backup.restore.config"));
    }

    /**
     * State: Stop => No Tables.
     */
    public void dropTables() throws CruDBException, IllegalStateException {
        // Dropping is only allowed from STOPPED and is refused when the stored schema is newer
        // than this code's version.
        if (isStopped()) {
            if (isDowngrading()) {
                throw new IllegalStateException(makeVersionErrorMessage("stopping", DbVersion.getDatabaseVersion()));
            }
            // The state becomes NO_TABLES before the script runs, so it stays NO_TABLES even if
            // the drop script fails.
            currentState = DBInfo.DBState.NO_TABLES;
            BufferedReader in = null;

            File dropFile = null;

            // With no known version there is no drop script to pick, so nothing runs and the
            // provider is not shut down.
            if (version != null) {
                try {
                    // Uses the drop script of the stored version so it matches the schema actually
                    // installed.
                    dropFile = makeDBScriptFile(DBScriptType.drop, version);

                    in = new BufferedReader(new FileReader(dropFile));

                    executeScript(in);
                } catch (IOException e) {
                    throw new CruDBException("Problem opening drop script", e);
                } catch (CruDBException e) {
                    throw new CruDBException(String.format("Problem running drop script (you may have to manually drop the DB) %s",
                            dropFile.getPath()), e);
                } finally {
                    IOHelper.close(in);
                }
                connectionProvider.shutdown();
            }
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.STOPPED.name(), currentState.name())
            );
        }
    }

    private boolean isDowngrading() {
        // Unboxes version, so it needs a known stored version.
        return version > DbVersion.getDatabaseVersion();
    }

    /**
     * State: No Tables => No Constraints.
     */
    public void createTables(int version) throws CruDBException, IllegalStateException {
        // Table creation needs the NO_TABLES state.
        if (isEmpty()) {
            BufferedReader in = null;
            File file = null;
            try {
                file = makeDBScriptFile(DBScriptType.tables, version);

                Logs.APP_LOG.info(String.format("Creating DB schema version %d using %s", version, file));

                in = new BufferedReader(new FileReader(file));

                executeScript(in);
                // Re-reads the version from the tables just created, so the field takes whatever
                // version row the script inserted; a failure there sets NO_DB.
                updateVersion();

                currentState = DBInfo.DBState.NO_CONSTRAINTS;
            } catch (IOException e) {
                throw new CruDBException("Problem opening create tables script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with create tables script %s",
                        file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.NO_TABLES.name(), currentState.name())
            );
        }
    }

    /**
     * State: No Constraints => Stopped
     */
    public void addConstraints(int version) throws CruDBException, IllegalStateException {
        // Constraints are only added right after table creation, in NO_CONSTRAINTS.
        if (DBInfo.DBState.NO_CONSTRAINTS.equals(currentState)) {
            BufferedReader in = null;
            File file = null;
            try {
                file = makeDBScriptFile(DBScriptType.constraints, version);

                Logs.APP_LOG.info(String.format("Creating DB constraints version %d using %s", version, file));

                in = new BufferedReader(new FileReader(file));
                executeScript(in);
                // The provider is shut down after schema creation, before the state becomes
                // STOPPED.
                connectionProvider.shutdown();
                currentState = DBInfo.DBState.STOPPED;
            } catch (IOException e) {
                throw new CruDBException("Problem opening constraints script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with constraints script %s", file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.NO_CONSTRAINTS.name(), currentState.name())
            );
        }
    }

    public File makeDBScriptFile(DBScriptType type, int version) {
        // If getDdlDirectory() returned "ddl", type tables and version 12 would give
        // sqlDir/ddl/schema/tables_12.sql.
        return new File(sqlDir, currentDBType.getDdlDirectory() + type.getParentDirAndFilePrefix() + version + ".sql");
    }

    /**
     * State: Stopped (persists).
     */
    public void addInitData(int version) throws CruDBException, IllegalStateException {
        // Seed data needs STOPPED and leaves the state unchanged.
        if (isStopped()) {
            BufferedReader in = null;
            File file = null;
            try {

                file = makeDBScriptFile(DBScriptType.data, version);

                // The data script is optional: a missing file only logs a warning.
                if (file.exists()) {
                    Logs.APP_LOG.info(String.format("Loading initial DB data version %d using %s", version, file));

                    in = new BufferedReader(new FileReader(file));
                    executeScript(in);

                } else {
                    Logs.APP_LOG.warn("No data file for db version " + version + " - " + file.getAbsolutePath());
                }
            } catch (IOException e) {
                throw new CruDBException("Problem opening data script", e);
            } catch (CruDBException e) {
                throw new CruDBException("Problem with data script " + file.getPath(), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.STOPPED.name(), currentState.name())
            );
        }
    }

    /**
     * Steps through upgrade scripts one version at a time from STOPPED, and wraps any failure in
     * CruDBException.
     */
    public void upgrade(int reqVersion) throws CruDBException, IllegalStateException {
        if (isStopped()) {
            BufferedReader in = null;
            File file = null;
            try {
                // The upgrade log covers the whole run and is closed by try-with-resources,
                // whether the loop finishes or throws.
                try (AutoCloseable ignored = dbUpgradeLogManager.initUpgradeLog(version, reqVersion)) {
                    // Each pass runs the script named after the current version (upgrade_5.sql
                    // when at 5); doUpgrade then re-reads version from the database, and that new
                    // value ends or continues the loop.
                    while (version < reqVersion) {
                        file = makeDBScriptFile(DBScriptType.upgrade, version);

                        Logs.APP_LOG.info(String.format("Upgrading DB from version %d using %s", version, file));

                        try {
                            in = new BufferedReader(new FileReader(file));
                            doUpgrade(in);
                        } finally {
                            IOHelper.close(in);
                            file = null;
                        }

                        // Post-upgrade checks run once, when the step reaches the version this
                        // code expects.
                        if (version == DbVersion.getDatabaseVersion()) {
                            upgradeCheckManager.runPostUpgradeChecks(getMaintenanceConnection(), getType());
                        }
                    }
                    // The provider is shut down only after every step has succeeded.
                    connectionProvider.shutdown();
                }
            } catch (Exception e) {
                if (file != null) {
                    throw new CruDBException(String.format("Problem upgrading with script %s: %s",
                            file.getPath(), e.getMessage()), e);
                } else {
                    throw new CruDBException("Problem upgrading database", e);
                }
            }
        } else {
            throw new IllegalStateException(
                    String.format("Database must be in %s state, currently %s", DBInfo.DBState.STOPPED.name(), currentState.name())
            );
        }
    }

    protected Connection getMaintenanceConnection() throws CruDBException {
        // Same NO_DB guard as getConnection, but the connection comes from the provider's
        // maintenance source, which all script runs use.
        if (DBInfo.DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(
                    String.format("Database not available (%s). Current state: %s", message, currentState.name())
            );
        } else {
            try {
                return connectionProvider.getMaintenanceConnection();
            } catch (Exception e) {
                throw new CruDBException(e);
            }
        }
    }

    private void doUpgrade(BufferedReader in) throws CruDBException, SQLException {
        // The upgrade task is chosen by the version being upgraded from, before the script changes
        // it.
        UpgradeTask ut = UpgradeTaskManager.findUpgradeTasks(version);
        Connection conn = getMaintenanceConnection();
        // Checks the encoding on this exact connection and exits the process if it is not UTF-8
        // and case-sensitive.
        validateConnectionAndExitOnFailure(conn);

        try {
            // The task's hooks get this connection, while executeScript below opens its own
            // maintenance connection, so the script's transaction is separate from the hooks.
            ut.beforeUpgradeScript(conn, getType());

            executeScript(in);
            // Closing the reader here is harmless because the caller closes it again in its
            // finally block.
            IOHelper.close(in);

            ut.afterUpgradeScript(conn, getType());

            // Re-reads the stored version, so the next loop pass in upgrade sees how far this
            // script moved it.
            updateVersion();
        } catch (CruDBException e) {
            ut.upgradeFailed(conn, getType());
            throw e;
        } finally {
            closeConnection(conn);
        }
    }

    private void validateConnectionAndExitOnFailure() throws CruDBException {
        // Uses getConnection, so in NO_DB this throws IllegalStateException instead of validating.
        Connection connection = getConnection();

        try {
            validateConnectionAndExitOnFailure(connection);
        } finally {
            closeConnection(connection);
        }
    }

    private void validateConnectionAndExitOnFailure(Connection connection) {
        boolean isValid = false;

        try {
            // A SQL error while checking is treated the same as a failed check.
            isValid = currentDBType.isUTF8AndCaseSensitive(connection);
        } catch (SQLException e) {
            Logs.APP_LOG.error(String.format("Error when validating DB connection: %s. Assuming DB not valid.", e.getMessage()), e);
        }

        if (!isValid) {
            Logs.APP_LOG.fatal("FeCru connecting to DB not using case-sensitive UTF8 encoding");
            Logs.APP_LOG.fatal("Shutting down FeCru...");
            // Running on a database with the wrong encoding or case rules is not allowed, so the
            // whole process stops.
            System.exit(1);
        }
    }

    public void executeCommand(String line) throws CruDBException {
        // The single line runs as a one-line script; the end-of-script handling adds a missing
        // ";".
        executeScript(new BufferedReader(new StringReader(line)));
    }

    /**
     * Executes commands using a new connection.
     */
    public void executeScript(BufferedReader in) throws CruDBException {
        // Each call opens and closes its own maintenance connection.
        Connection conn = getMaintenanceConnection();
        try {
            executeScript(in, conn);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Runs a line-based SQL script in one transaction. "!stop" ends reading; blank lines and lines
     * starting with "#" or "-- " are skipped; lines between "!proc" and "!endproc" are sent as one
     * statement; other lines join with spaces until one ends with ";". A statement of the form
     * "$name = query;" stores the query's first value for later "$name" use.
     */
    public void executeScript(BufferedReader in, Connection conn) throws CruDBException {
        HashMap<String, Object> vars = new HashMap<String, Object>();
        // Counts lines up to the current one, blank and comment lines included, so error messages
        // point at the last line read.
        int lineNo = 0;
        String sqlCommand = "";
        String line;

        try {
            // Auto-commit is saved so the finally block can restore the caller's setting.
            boolean autoCommitSave = conn.getAutoCommit();
            // Turning auto-commit off makes the whole script one transaction: it commits once at
            // the end, or a failure leaves nothing applied.
            conn.setAutoCommit(false);

            Statement statement = conn.createStatement();
            List<String> procLines = null;
            try {
                while ((line = in.readLine()) != null) {
                    if (line.equals("!stop")) {
                        break;
                    }
                    lineNo++;

                    if (!blankOrComment(line)) {

                        if (line.equals("!proc")) {
                            procLines = new LinkedList<String>();
                            continue;
                        }

                        // Lines inside a "!proc" block are kept as they are, with no "\n"
                        // conversion, variable substitution or processCommand.
                        if (procLines != null) {
                            // collecting stored procedure definition
                            if (line.equals("!endproc")) {
                                // run it
                                statement.executeUpdate(StringUtils.join(procLines, "\n"));
                                procLines = null;
                            } else {
                                procLines.add(line);
                            }
                            continue;
                        }

                        // The regex matches the two characters backslash and n, so a literal "\n"
                        // written in the script becomes a real line break.
                        sqlCommand = sqlCommand + line.replaceAll("\\\\n", "\n");

                        if (sqlCommand.endsWith(";")) {
                            // For "$id = SELECT max(id) FROM t;" the key is "id" and the query is
                            // "SELECT max(id) FROM t;"; because the text is split on "=", the
                            // query itself cannot contain "=".
                            if (sqlCommand.trim().startsWith("$")) {
                                handleVariable(vars, sqlCommand, statement);
                                sqlCommand = "";
                                continue;
                            } else {
                                // Each stored variable is substituted into the statement text,
                                // with null written as the word null; with id=42, "VALUES ($id);"
                                // becomes "VALUES (42);".
                                for (Map.Entry<String, Object> entry : vars.entrySet()) {
                                    sqlCommand = sqlCommand.replaceAll("\\$" + entry.getKey(),
                                            entry.getValue() == null ? "null" : entry.getValue().toString());
                                }

                                Logs.APP_LOG.debug("Update executing: " + sqlCommand);

                                // The statement is sent with its trailing ";" unless
                                // processCommand removes it.
                                statement.executeUpdate(processCommand(sqlCommand));
                                sqlCommand = "";
                            }
                        } else {
                            // A space joins continued lines so words at line ends do not run
                            // together.
                            sqlCommand = sqlCommand + " ";
                        }
                    }
                }

                // Text left without a closing ";" at end of input is still run, with ";" appended:
                // "DELETE FROM t" becomes "DELETE FROM t;".
                String trimmedSqlCommand = sqlCommand.trim();
                if (trimmedSqlCommand.length() > 0) {
                    if (!trimmedSqlCommand.endsWith(";")) {
                        trimmedSqlCommand = trimmedSqlCommand + ';';
                    }

                    statement.executeUpdate(processCommand(trimmedSqlCommand));
                }
                conn.commit();
            } finally {
                statement.close();
                // After a successful commit nothing is pending to undo; after a failure this
                // discards the statements already run in the transaction.
                conn.rollback();
                conn.setAutoCommit(autoCommitSave);
            }

        } catch (IOException e) {
            // Both read and SQL failures report the line count and the statement text collected so
            // far.
            throw new CruDBException(String.format("SQL script error on line %d: \"%s\" \n(%s), " +
                    "please contact http://www.atlassian.com/support/", lineNo, sqlCommand, e.getMessage()), e);
        } catch (SQLException e) {
            throw new CruDBException(String.format("SQL script error on line %d: \"%s\" \n(%s), " +
                    "please contact http://www.atlassian.com/support/", lineNo, sqlCommand, e.getMessage()), e);
        }
    }

    /**
     * Returns the statement unchanged; subclasses can override it. It is applied to script
     * statements, the trailing statement and the version queries, but not to procedure blocks or
     * "$" queries.
     */
    protected String processCommand(String sqlCommand) {
        return sqlCommand;
    }

    private void handleVariable(HashMap<String, Object> vars, String sqlCommand, Statement statement) throws SQLException {
        // parts[0] holds "$name" and parts[1] holds the query; text after a second "=" is not
        // used.
        String[] parts = sqlCommand.split("=");
        ResultSet result = null;
        try {
            result = statement.executeQuery(parts[1].trim());
            // With no rows the variable is left as it was, so an earlier value, or the literal
            // "$name", stays in later statements.
            if (result.next()) {
                vars.put(parts[0].substring(1).trim(), result.getObject(1));
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    private static boolean blankOrComment(String line) {
        // The "--" comment marker must be followed by a space, and comment markers only count at
        // column zero, since the line is not trimmed before those checks.
        return line.trim().equals("") || line.startsWith("#") || line.startsWith("-- ");
    }

    public Connection getConnection() throws CruDBException, IllegalStateException {
        // Refuses while the constructor or updateVersion has recorded NO_DB, and reports the saved
        // message.
        if (DBInfo.DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(
                    String.format("Database not available (%s). Current state: %s", message, currentState.name())
            );
        } else {
            try {
                return connectionProvider.getConnection();
            } catch (Exception e) {
                // Any provider failure, including a missing driver class, becomes CruDBException.
                throw new CruDBException(e);
            }
        }
    }

    /**
     * Accepts null or already closed connections; rolls back uncommitted work when auto-commit is
     * off and only logs errors, so cleanup never throws.
     */
    public void closeConnection(Connection conn) {
        try {
            if (conn != null && !conn.isClosed()) {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();
            }
        } catch (SQLException e) {
            Logs.APP_LOG.error("Error closing DB connection", e);
        }
    }

    /**
     * Scans every table in the connection's metadata and reads the version from the first one
     * named CRUVERSION or CRU_VERSION (case-insensitive); returns null when neither is found.
     */
    private Integer checkVersion(Connection conn) throws CruDBException, SQLException {
        String[] tableTypes = {"TABLE"};

        ResultSet tables = conn.getMetaData().getTables(null, null, "%", tableTypes);
        Statement statement = conn.createStatement();
        try {
            // The metadata result set is only rewound when the statement's result-set type is
            // scrollable.
            if (statement.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY) {
                tables.beforeFirst();
            }

            while (tables.next()) {
                String table = tables.getString("TABLE_NAME");
                if ("CRUVERSION".equalsIgnoreCase(table)) {
                    return pre31version(statement);
                } else if ("CRU_VERSION".equalsIgnoreCase(table)) {
                    return post31version(statement);
                }
            }
        } finally {
            statement.close();
            tables.close();
        }

        return null;
    }

    private Integer pre31version(Statement statement) throws CruDBException, SQLException {
        // The value is cast to Integer, so this older table relies on the driver returning an
        // Integer.
        Integer cruVersion = (Integer) querySingleValue(statement, "SELECT version FROM cruversion WHERE version_id = 1", "version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion;
    }

    private Integer post31version(Statement statement) throws CruDBException, SQLException {
        // Read as any Number (for example a BigDecimal) and narrowed with intValue, so drivers
        // that map the column to other numeric types still work.
        Number cruVersion = (Number) querySingleValue(statement, "SELECT cru_version FROM cru_version WHERE cru_version_id = 1", "cru_version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion.intValue();
    }

    /**
     * Returns the named column of the first row, or null when there are no rows or the value is
     * SQL NULL.
     */
    private Object querySingleValue(Statement statement, String query, String colName) throws SQLException {
        ResultSet rs = statement.executeQuery(processCommand(query));
        try {
            if (rs.next()) {
                return rs.getObject(colName);
            } else {
                return null;
            }
        } finally {
            rs.close();
        }
    }

    /**
     * On any failure the state becomes NO_DB and message is updated, so later getConnection calls
     * refuse until a new instance is made.
     */
    private void updateVersion() throws CruDBException {
        Connection conn = null;
        try {
            conn = getConnection();
            version = checkVersion(conn);
        } catch (Exception e) {
            currentState = DBInfo.DBState.NO_DB;
            message = e.getClass().getName() + ": " + e.getMessage();
            Logs.APP_LOG.error("Error updating database: " + message, e);
            throw new CruDBException("Problem checking version", e);
        } finally {
            closeConnection(conn);
        }
    }

    public DBType getType() {
        // Read from the config, which is also where the constructor got currentDBType.
        return dbConfig.getType();
    }
}
