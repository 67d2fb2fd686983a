/*
 * Builds DefaultDBControl instances for test databases of each supported DBType, and runs Ant
 * database tasks that create or drop the test databases and users. Every controller goes through
 * newDefaultDBControlInstance, which pairs a DatabaseConfig from TestDbConfigFactory with
 * SQL_SCRIPT_BASE_DIR, a NoOpUpgradeCheckManager and a Mockito mock of DbUpgradeLogManager. The
 * availability probes build a controller for the primary database name and report false only when
 * its state is NO_DB. The create and drop methods fill a task with the primary and secondary names
 * and credentials, then the port and DBA login, and execute it, turning any exception into a
 * logged false. getDBController and getDBScriptPathFor choose per-type behaviour through DBType's
 * visitor.
 */
package com.evbevex.crucible.helpers;

import com.atlassian.fecru.anttasks.testdbs.BaseDbTask;
import com.atlassian.fecru.anttasks.testdbs.CreateMySQLDBsTask;
import com.atlassian.fecru.anttasks.testdbs.CreateOracleUsersTask;
import com.atlassian.fecru.anttasks.testdbs.CreatePostgresqlDBsTask;
import com.atlassian.fecru.anttasks.testdbs.CreateSQLServerDBsTask;
import com.atlassian.fecru.anttasks.testdbs.DropMySQLDBsTask;
import com.atlassian.fecru.anttasks.testdbs.DropOracleUsersTask;
import com.atlassian.fecru.anttasks.testdbs.DropPostgresqlDBsTask;
import com.atlassian.fecru.anttasks.testdbs.DropSQLServerDBsTask;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.DbUpgradeLogManager;
import com.evbevex.crucible.hibernate.DefaultDBControl;
import com.evbevex.crucible.hibernate.upgrade.checks.NoOpUpgradeCheckManager;
import com.evbevex.fisheye.test.FisheyeTestEnv;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.mockito.Mockito;

public class TestDbControlFactory {
    private static final Logger LOGGER = Logger.getLogger(TestDbControlFactory.class);

    public static final String BASE_SCRIPT_PATH = "etc/dist/sql";

    /**
     * Absolute script directory under the test workspace, handed to every controller;
     * getDBScriptPathFor instead builds a path relative to BASE_SCRIPT_PATH.
     */
    public static final File SQL_SCRIPT_BASE_DIR = new File(FisheyeTestEnv.WORKSPACE_DIR,BASE_SCRIPT_PATH);

    /**
     * Only the HSQL variant declares IOException; getDBController rewraps it as a
     * RuntimeException.
     */
    public static DefaultDBControl newHSQLController(String dbName) throws IOException {
        return newDefaultDBControlInstance(TestDbConfigFactory.getHSQLConfig(dbName));
    }

    public static DefaultDBControl newPostgreSQLController(String dbName) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getPostgreSQLConfig(dbName));
    }

    public static DefaultDBControl newMySQLController(String dbName) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getMySQLConfig(dbName));
    }

    public static DefaultDBControl newOracleController(String dbName) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getOracleConfig(dbName));
    }

    public static DefaultDBControl newSQLServerController2005(String dbName) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getSQLServerConfig2005(dbName));
    }

    public static DefaultDBControl newSQLServerController2008(String dbName) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getSQLServerConfig2008(dbName));
    }

    /**
     * Keeps the caller's database name but swaps in the secondary username and password.
     */
    public static DefaultDBControl newSecondaryOracleController(String dbName) {
        return newOracleController(dbName,
                TestDbConfigFactory.getSecondaryDbUsername(),
                TestDbConfigFactory.getSecondaryDbPassword());
    }

    public static DefaultDBControl newOracleController(String dbName, String username, String password) {
        return newDefaultDBControlInstance(TestDbConfigFactory.getOracleConfig(dbName, username, password));
    }

    /**
     * The upgrade log manager is a Mockito mock, so its methods return Mockito defaults and record
     * nothing; callers needing real upgrade logging cannot use these controllers.
     */
    private static DefaultDBControl newDefaultDBControlInstance(DatabaseConfig config) {
        return DefaultDBControl.newInstance(config,
                SQL_SCRIPT_BASE_DIR,
                new NoOpUpgradeCheckManager(),
                Mockito.mock(DbUpgradeLogManager.class));
    }

    /**
     * Each probe builds a fresh controller. Any state other than NO_DB counts as available, so an
     * existing but empty database still returns true.
     */
    public static boolean isPostgresAvailable() {
        DefaultDBControl dbControl = newPostgreSQLController(TestDbConfigFactory.getPrimaryDbName());
        return !dbControl.getInfo().state().equals(DBInfo.DBState.NO_DB);
    }

    public static boolean isOracleAvailable() {
        DefaultDBControl dbControl = newOracleController(TestDbConfigFactory.getPrimaryDbName());
        return !dbControl.getInfo().state().equals(DBInfo.DBState.NO_DB);
    }

    public static boolean isMySQLAvailable() {
        DefaultDBControl dbControl = newMySQLController(TestDbConfigFactory.getPrimaryDbName());
        return !dbControl.getInfo().state().equals(DBInfo.DBState.NO_DB);
    }

    public static boolean isSQLServer2005Available() {
        DefaultDBControl dbControl = newSQLServerController2005(TestDbConfigFactory.getPrimaryDbName());
        return !dbControl.getInfo().state().equals(DBInfo.DBState.NO_DB);
    }

    public static boolean isSQLServer2008Available() {
        DefaultDBControl dbControl = newSQLServerController2008(TestDbConfigFactory.getPrimaryDbName());
        return !dbControl.getInfo().state().equals(DBInfo.DBState.NO_DB);
    }

    /**
     * Sets both the primary and the secondary name, username and password, so one task run covers
     * both test databases; returns the same task.
     */
    private static <T extends BaseDbTask> T primeTask(T task) {
        task.setHost(TestDbConfigFactory.getDbHost());
        task.setName(TestDbConfigFactory.getPrimaryDbName());
        task.setName2(TestDbConfigFactory.getSecondaryDbName());
        task.setUsername(TestDbConfigFactory.getDbUsername());
        task.setUsername2(TestDbConfigFactory.getSecondaryDbUsername());
        task.setPassword(TestDbConfigFactory.getDbPassword());
        task.setPassword2(TestDbConfigFactory.getSecondaryDbPassword());
        return task;
    }

    /**
     * The action string only feeds the failure log message.
     */
    private static boolean executeCreateDbTask(BaseDbTask task, int port, String dbaUsername, String dbaPassword) {
        return executeDbTask(task, port, dbaUsername, dbaPassword, "create");
    }

    private static boolean executeDropDbTask(BaseDbTask task, int port, String dbaUsername, String dbaPassword) {
        return executeDbTask(task, port, dbaUsername, dbaPassword, "drop");
    }

    /**
     * Priming comes first, then port and DBA credentials. Every Exception, including one thrown
     * while setting properties, is logged and becomes false, so callers never see the cause. The
     * int port is passed as text: 1521 becomes "1521".
     */
    private static boolean executeDbTask(BaseDbTask task, int port, String dbaUsername, String dbaPassword, String action) {
        try {
            primeTask(task);
            task.setPort(Integer.toString(port));
            task.setDbaUsername(dbaUsername);
            task.setDbaPassword(dbaPassword);
            task.execute(TestDbConfigFactory.getProjectDir());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to "+action+" database", e);
            return false;
        }
    }

    public static boolean createPostgresDbs() {
        return executeCreateDbTask(new CreatePostgresqlDBsTask(),
                TestDbConfigFactory.getPostgreSQLPort(),
                TestDbConfigFactory.getPostgreSQLDBAUsername(),
                TestDbConfigFactory.getPostgreSQLDBAPassword());
    }

    public static boolean dropPostgresDbs() {
        return executeDropDbTask(new DropPostgresqlDBsTask(),
                TestDbConfigFactory.getPostgreSQLPort(),
                TestDbConfigFactory.getPostgreSQLDBAUsername(),
                TestDbConfigFactory.getPostgreSQLDBAPassword());
    }

    public static boolean dropOracleUsers() {
        return executeDropDbTask(new DropOracleUsersTask(),
                TestDbConfigFactory.getOraclePort(),
                TestDbConfigFactory.getOracleDBAUsername(),
                TestDbConfigFactory.getOracleDBAPassword());
    }

    public static boolean createOracleUsers() {
        return executeCreateDbTask(new CreateOracleUsersTask(),
                TestDbConfigFactory.getOraclePort(),
                TestDbConfigFactory.getOracleDBAUsername(),
                TestDbConfigFactory.getOracleDBAPassword());
    }

    public static boolean createMySQLDbs() {
        return executeCreateDbTask(new CreateMySQLDBsTask(),
                TestDbConfigFactory.getMySQLPort(),
                TestDbConfigFactory.getMySQLDBAUsername(),
                TestDbConfigFactory.getMySQLDBAPassword());
    }

    public static boolean dropMySQLDbs() {
        return executeDropDbTask(new DropMySQLDBsTask(),
                TestDbConfigFactory.getMySQLPort(),
                TestDbConfigFactory.getMySQLDBAUsername(),
                TestDbConfigFactory.getMySQLDBAPassword());
    }

    /**
     * Both SQL Server versions use the same task class and DBA credentials; only the port from
     * TestDbConfigFactory differs between 2005 and 2008.
     */
    public static boolean createSQLServer2005Dbs() {
        return executeCreateDbTask(new CreateSQLServerDBsTask(),
                TestDbConfigFactory.getSQLServer2005Port(),
                TestDbConfigFactory.getSQLServerDBAUsername(),
                TestDbConfigFactory.getSQLServerDBAPassword());
    }

    public static boolean createSQLServer2008Dbs() {
        return executeCreateDbTask(new CreateSQLServerDBsTask(),
                TestDbConfigFactory.getSQLServer2008Port(),
                TestDbConfigFactory.getSQLServerDBAUsername(),
                TestDbConfigFactory.getSQLServerDBAPassword());
    }

    public static boolean dropSQLServer2005Dbs() {
        return executeDropDbTask(new DropSQLServerDBsTask(),
                TestDbConfigFactory.getSQLServer2005Port(),
                TestDbConfigFactory.getSQLServerDBAUsername(),
                TestDbConfigFactory.getSQLServerDBAPassword());
    }

    public static boolean dropSQLServer2008Dbs() {
        return executeDropDbTask(new DropSQLServerDBsTask(),
                TestDbConfigFactory.getSQLServer2008Port(),
                TestDbConfigFactory.getSQLServerDBAUsername(),
                TestDbConfigFactory.getSQLServerDBAPassword());
    }

    /**
     * getDBController runs outside the try, so a null dbType (IllegalArgumentException) or an HSQL
     * directory failure (RuntimeException) propagates instead of returning false. An already empty
     * database skips dropTables and still returns true; failures in isEmpty or dropTables are
     * logged and return false.
     */
    public static boolean dropTables(String dbName, DBType dbType){
        DBControl control = getDBController(dbName, dbType);
        try {
            if (!control.isEmpty()) {
                control.dropTables();
            }
            return true;
        } catch (Exception e){
            LOGGER.error("Failed to drop tables for " + dbName, e);
            return false;
        }
    }

    /**
     * The visitor maps each DBType to its factory method with the caller's dbName; a null type is
     * rejected because accept cannot be called on it.
     */
    public static DBControl getDBController(final String dbName, DBType dbType) {
        if (dbType != null) {
            return dbType.accept(new DBType.Visitor<DefaultDBControl>() {
                @Override
                public DefaultDBControl visitHsql() {
                    try {
                        return TestDbControlFactory.newHSQLController(dbName);
                    } catch (IOException e) {
                        // The checked IOException cannot leave the visitor method, so it is
                        // wrapped unchecked.
                        throw new RuntimeException("Failed to create HSQL db directory", e);
                    }
                }

                @Override
                public DefaultDBControl visitMySQL() {
                    return TestDbControlFactory.newMySQLController(dbName);
                }

                @Override
                public DefaultDBControl visitPostgresSQL() {
                    return TestDbControlFactory.newPostgreSQLController(dbName);
                }

                @Override
                public DefaultDBControl visitOracle() {
                    return TestDbControlFactory.newOracleController(dbName);
                }

                @Override
                public DefaultDBControl visitSQLServer2005() {
                    return TestDbControlFactory.newSQLServerController2005(dbName);
                }

                @Override
                public DefaultDBControl visitSQLServer2008() {
                    return TestDbControlFactory.newSQLServerController2008(dbName);
                }
            });
        } else {
            throw new IllegalArgumentException("Cannot construct a db controller for a null db type");
        }
    }

    /**
     * HSQL maps to the literal "HSQL"; every other type maps to its enum constant's name. For
     * DBType.ORACLE the result is "etc/dist/sql/ORACLE/", always with a trailing slash.
     */
    public static String getDBScriptPathFor(DBType dbType) {
        if (dbType != null) {
            String dbSpecificPath = dbType.accept(new DBType.Visitor<String>() {
                @Override
                public String visitHsql() {
                    return "HSQL";
                }

                @Override
                public String visitMySQL() {
                    return DBType.MYSQL.name();
                }

                @Override
                public String visitPostgresSQL() {
                    return DBType.POSTGRESQL.name();
                }

                @Override
                public String visitOracle() {
                    return DBType.ORACLE.name();
                }

                @Override
                public String visitSQLServer2005() {
                    return DBType.SQLSERVER2005.name();
                }

                @Override
                public String visitSQLServer2008() {
                    return DBType.SQLSERVER2008.name();
                }
            });
            return String.format("%s/%s/", BASE_SCRIPT_PATH, dbSpecificPath);
        } else {
            throw new IllegalArgumentException("Cannot determine the script path for a null db type");
        }
    }
}
