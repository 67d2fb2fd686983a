/*
 * Switches the running application from its current database control (source) to a target control,
 * either directly or after copying every table across. A direct change tests the target
 * connection, stops the source, makes the target current and starts it (reverting on failure),
 * then writes the target's settings into the loaded configuration. A migration first saves
 * ActiveObjects data to a temporary file and stops the source. It then runs an exporter and an
 * importer on the executor, joined by a character pipe, and waits for both. It then takes the
 * direct-change path and restores the saved data. Progress and errors collect in a synchronized
 * text log read through `getStatusMessage`; errors also go to the action or the control factory.
 */
package com.atlassian.crucible.actions.admin.database;

import com.atlassian.activeobjects.spi.Backup;
import com.atlassian.activeobjects.spi.HotRestartEvent;
import com.atlassian.crucible.migration.NodeStreamReader;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.item.ActiveObjectsBackup;
import com.atlassian.crucible.migration.item.DBExporter;
import com.atlassian.crucible.migration.item.DBImporter;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.item.SQLBackup;
import com.atlassian.crucible.migration.xml.StAXStreamReader;
import com.atlassian.crucible.migration.xml.StAXStreamWriter;
import com.atlassian.event.api.EventPublisher;
import com.evbevex.crucible.hibernate.AdminOperator;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;
import com.google.common.base.Strings;
import com.opensymphony.xwork.ActionSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class DBEditHelper implements AdminOperator {

    private final DBControlFactory dbControlFactory;
    private final DBControl sourceDB;
    private final DBControl targetDB;
    private final ActionSupport actionSupport;
    /**
     * Appended to from the calling thread and from the export and import worker threads, so every
     * write goes through the synchronized `log` method.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Stays empty for a plain change; set only when `migrateToDB` gets past its same-URL check.
     */
    private String operation = "";
    /**
     * 1024 * 1024 = 1,048,576 characters, used for the buffers on both the writing and the reading
     * side of the migration pipe.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private final ExecutorService executorService;

    private EventPublisher eventPublisher;

    public DBEditHelper(DatabaseConfig dbConfig,
                        DBControlFactory dbControlFactory,
                        ActionSupport actionSupport,
                        ExecutorService executorService,
                        EventPublisher eventPublisher) {
        // The source is whatever control the factory holds as current at construction time; the
        // target is a new control built from the given configuration.
        this(dbControlFactory, dbControlFactory.getCurrentControl(), dbControlFactory.makeControl(dbConfig), actionSupport, executorService, eventPublisher);
    }

    public DBEditHelper(DBControlFactory dbControlFactory, DBControl sourceDb, DBControl targetDb, ActionSupport actionSupport,
                        ExecutorService executorService, EventPublisher eventPublisher) {
        this.dbControlFactory = dbControlFactory;
        // A null action is replaced by a fresh one, so error reporting never needs a null check;
        // such errors are then visible only through that private instance.
        this.actionSupport = actionSupport == null ? new ActionSupport() : actionSupport;
        this.sourceDB = sourceDb;
        this.targetDB = targetDb;
        this.executorService = executorService;
        this.eventPublisher = eventPublisher;
    }

    public DBControl getSourceDBControl() {
        return sourceDB;
    }

    public DBControl getTargetDBControl() {
        return targetDB;
    }

    public boolean targetSameURL() {
        // Compares only the JDBC URL strings, so the same URL with a different user still counts
        // as the same, while URLs differing only by a trailing slash count as different.
        return targetDB.getInfo().getConnectionInfo().getJdbcURL().equals(sourceDB.getInfo().getConnectionInfo().getJdbcURL());
    }

    public boolean targetSameConfig() {
        // Compares the whole connection description, credentials and pool sizes included, through
        // its `equals`.
        return targetDB.getInfo().getConnectionInfo().equals(sourceDB.getInfo().getConnectionInfo());
    }

    /**
     * The operation name if this is a migration.
     */
    public String getOperation() {
        return operation;
    }

    public String getStatusMessage() {
        return log.toString();
    }

    public boolean testConnection() {
        // A target already known to have no database is rejected without trying to open a
        // connection.
        if (targetDB.getInfo().state().equals(DBInfo.DBState.NO_DB)) {
            actionSupport.addActionError("Couldn't connect to the database");
            return false;
        }
        Connection c = null;
        try {
            c = targetDB.getConnection();
            // The connection is opened only to check encoding and case sensitivity, and the
            // finally block closes it on every return path.
            if (!targetDB.getInfo().type().isUTF8AndCaseSensitive(c)) {
                actionSupport.addActionError("The database is not using case-sensitive Unicode. FishEye and Crucible require that the database is case-sensitive and uses a UTF8 encoding to support internalization.");
                return false;
            }
            return true;

        } catch (Exception e) {
            // Any failure, including one thrown by `getConnection` itself, becomes an action error
            // and a false result.
            Logs.APP_LOG.error("Couldn't connect to DB", e);
            actionSupport.addActionError("Couldn't connect to database: " + e.getMessage() + ". See logs for details.");
            return false;
        } finally {
            JDBCHelper.closeQuietly(c);
        }
    }

    /**
     * Changes to the target DB with no data migration and saves it as the current configuration.
     */
    public boolean changeDB() {
        // The hot restart event is published only when the switch succeeded, so a failed change
        // leaves other components untouched.
        final boolean changeDbSucceeded = tryChangeDBWithNoAORestart();
        if (changeDbSucceeded) {
            publishHotRestartEvent();
        }
        return changeDbSucceeded;
    }

    private boolean tryChangeDBWithNoAORestart() {
        if (!testConnection()) {
            return false;
        }
        log("Switching to new database at: " + targetDB.getInfo().getConnectionInfo().getJdbcURL() + "...");
        // The source must stop before the target starts; if stopping fails, `&&` skips the start
        // and nothing is saved, and if starting fails, `startNewDB` has already reverted to the
        // source.
        if (stopDB(sourceDB) && startNewDB(sourceDB, targetDB)) {
            // Settings are written only after the target is running, so a target that fails to
            // start is never persisted.
            save(targetDB);
            return true;
        } else {
            log("Error: failed to switch to new database.");
            return false;
        }
    }

    private void save(DBControl dbControl) {
        // Without a loaded configuration document the switch still holds for the running process
        // but is not persisted; the factory error records this.
        if (AppConfig.getsConfig().getConfigDocument() != null) {
            ConfigDocument.Config config = AppConfig.getsConfig().getConfigDocument().getConfig();
            DBInfo info = dbControl.getInfo();
            final DatabaseType db;
            final ConnectionType connection;
            // An existing database element and its connection are overwritten in place; otherwise
            // both are created, so the file ends up with exactly the target's settings.
            if (config.isSetDatabase()) {
                db = config.getDatabase();
                connection = db.getConnection();
            } else {
                db = config.addNewDatabase();
                connection = db.addNewConnection();
            }
            db.setType(info.type().getDbConfigType());
            connection.setDialect(info.getConnectionInfo().getDialect());
            connection.setDriver(info.getConnectionInfo().getJdbcDriverClass());
            connection.setJdbcurl(info.getConnectionInfo().getJdbcURL());
            connection.setPassword(info.getConnectionInfo().getPassword());
            connection.setUsername(info.getConnectionInfo().getUsername());
            connection.setMaxPoolSize(BigInteger.valueOf(info.getConnectionInfo().getMaxPoolSize()));
            connection.setMinPoolSize(BigInteger.valueOf(info.getConnectionInfo().getMinPoolSize()));
            connection.setDriverSource(DriverSource.Enum.forString(info.getConnectionInfo().getDriverSource()));
            String params = info.getConnectionInfo().getParams();
            // A null or empty parameter string removes any existing parameters element, so
            // parameters from the old database do not carry over.
            if (!Strings.isNullOrEmpty(params)) {
                db.setParameters(params);
            } else {
                if (db.isSetParameters()) {
                    db.unsetParameters();
                }
            }
            try {
                AppConfig.getsConfig().saveConfig();
                log("Complete");
            } catch (IOException e) {
                // A failed write is reported through the factory only;
                // `tryChangeDBWithNoAORestart` still returns true, because the switch itself has
                // happened.
                dbControlFactory.addErrorMessage(e.getMessage());
                Logs.APP_LOG.error("Couldn't save config data", e);
            }
        } else {
            log("Configuration not saved - Complete");
            dbControlFactory.addErrorMessage("Configuration not saved. (no config found)");
        }
    }

    /**
     * Migrates all data from the current database to the target database, then switches to the target.
     * <p>
     * The data is exported to xml nodes through a pipe that the importer reads from concurrently.
     * ActiveObjects data is backed up to a temporary file and restored after the switch.
     *
     * @return if the migration succeeded
     */
    public boolean migrateToDB() {
        // Rejected before any backup, stop or thread work, so nothing needs undoing.
        if (targetSameURL()) {
            log("Error: Can't migrate to/from the same database.");
            return false;
        }
        operation = "Migrate Database";
        log("Started");
        final PipedReader pipedReader = new PipedReader();
        // The reader exists before the `PipedWriter` is built from it, which connects the two
        // ends; the importer consumes exactly what the exporter writes.
        final ImportRunner importer = new ImportRunner(pipedReader);
        Connection conn = null;
        Future<Boolean> importFuture = null;
        Future<Boolean> exportFuture = null;
        boolean error = false;
        File aoBackupFile = null;
        boolean skipAO = false;
        Backup backup = null;
        try {
            aoBackupFile = File.createTempFile("activeobjects", ".backup");
            backup = (Backup) SpringContext.getComponent("backup");

            final OutputStream aoOut = new BufferedOutputStream(new FileOutputStream(aoBackupFile));
            try {

                // The backup runs while the source is still started and streams its progress
                // messages into the status log.
                backup.save(aoOut, new ActiveObjectsBackup.ProgressMonitorAdaptor(new ProgressMonitor() {
                    public void update(Message resource) {
                        log(resource.getMessage());
                    }
                }));
            } catch (Exception e) {
                Logs.APP_LOG.error("ActiveObjects backup failed. skipping", e);
                log("Skipping ActiveObjects due to exception" + e.getMessage());
                // A backup failure does not abort the migration; it only suppresses the later
                // restore.
                skipAO = true;
            } finally {
                IOUtils.closeQuietly(aoOut);
            }

            // The source is stopped before export so its data is read as it stands, and it stays
            // stopped unless an error path restarts it.
            sourceDB.stop();
            conn = sourceDB.getConnection();
            final ExportRunner export = new ExportRunner(new BufferedWriter(new PipedWriter(pipedReader), BUFFER_SIZE), conn);
            // Both tasks must run at the same time, because each side of the pipe blocks until the
            // other reads or writes; the executor therefore needs room for two concurrent tasks.
            importFuture = executorService.submit(importer);
            exportFuture = executorService.submit(export);
            // Both futures are awaited even when export has already failed, so the importer's own
            // failure is logged too.
            if (!doGet(exportFuture)) {
                error = true;
            }
            if (!doGet(importFuture)) {
                error = true;
            }
            if (error) {
                // On failure the tasks are cancelled and the source is restarted, so the
                // application keeps running on its original database.
                handleMigrateException(exportFuture, importFuture, sourceDB);
                return false;
            }
        } catch (Exception e) {
            log(e.getMessage());
            dbControlFactory.addErrorMessage(e.getMessage());
            Logs.APP_LOG.error("Database migration failed", e);
            // Reached for failures outside the tasks, such as temporary file creation; futures not
            // yet submitted are still null, and `cancelFuture` skips them.
            handleMigrateException(exportFuture, importFuture, sourceDB);
            return false;
        } finally {
            // Runs on every path, including the early returns, so the export connection and the
            // reading end of the pipe are always released.
            sourceDB.closeConnection(conn);
            closeReader(pipedReader);
        }

        // Reuses the direct-change path: tests the target, stops the already stopped source,
        // starts the target and saves the configuration.
        final boolean result = tryChangeDBWithNoAORestart();
        // The restore happens only after a successful switch, so the data lands in the target
        // database and never in the source.
        if (result && !skipAO && aoBackupFile != null && backup != null) {
            InputStream aoIn = null;
            try {
                aoIn = new BufferedInputStream(new FileInputStream(aoBackupFile));
                backup.restore(aoIn, new ActiveObjectsBackup.ProgressMonitorAdaptor(new ProgressMonitor() {
                    public void update(Message resource) {
                        log(resource.getMessage());
                    }
                }));
            } catch (Exception e) {
                // A restore failure is logged but does not change the result; the migrated
                // database stays in use without the ActiveObjects data.
                Logs.APP_LOG.error("Database migration failed", e);
                log("Failed to restore ActiveObjects backup :" + e.getMessage());
            } finally {
                IOUtils.closeQuietly(aoIn);
            }
        }

        // Unlike `changeDB`, the event is published here whether or not the final switch
        // succeeded.
        publishHotRestartEvent();
        return result;
    }

    /**
     * Cancels any running tasks and restarts the given control; if that restart fails, the process
     * exits with status 1 rather than continue with no database started.
     */
    private void handleMigrateException(Future exportFuture, Future importFuture, DBControl control) {
        cancelFuture(exportFuture, importFuture);
        try {
            control.start();
        } catch (CruDBException e) {
            String message = String.format("Unable to restart original database (%s) after error; shutting down: %s: %s",
                    control.getInfo().getConnectionInfo().getJdbcURL(),
                    e.getClass().getName(),
                    e.getMessage());
            Logs.APP_LOG.fatal(message, e);
            System.exit(1);
        }
    }

    /**
     * Null entries are skipped, because a failure can occur before one or both tasks were
     * submitted.
     */
    private void cancelFuture(Future... future) {
        for (Future f : future) {
            if (f != null) {
                f.cancel(true);
            }
        }
    }

    /**
     * Blocks until the task finishes. An `ExecutionException` is unwrapped to the task's own
     * exception so the log names the real cause; interruption or cancellation is reported as
     * caught. Any of these gives false.
     */
    private boolean doGet(Future future) {
        try {
            future.get();
        } catch (Exception e) {
            Throwable cause = e;

            if (e instanceof ExecutionException) {
                cause = e.getCause();
            }
            log(cause.getMessage());
            dbControlFactory.addErrorMessage(cause.getMessage());
            final String message = String.format("Database migration failed: %s: %s", cause.getClass().getName(), cause.getMessage());
            Logs.APP_LOG.error(message, cause);
            log(message);
            return false;
        }
        return true;
    }

    /**
     * Close failures are logged instead of thrown, so they cannot hide the outcome already decided
     * in `migrateToDB`.
     */
    private void closeReader(Reader r) {
        try {
            r.close();
        } catch (IOException e) {
            final String message = String.format("Problem closing db import reader: %s: %s", e.getClass().getName(), e.getMessage());
            Logs.APP_LOG.error(message, e);
            log(message);
        }
    }

    /**
     * Stops the database
     *
     * @return if the DB was stopped successfully
     */
    public boolean stopDB(DBControl dbControl) {
        // A failure to stop is reported in three places (action error, application log, status
        // log) and turned into false instead of propagating.
        try {
            dbControl.stop();
        } catch (CruDBException e) {
            final String message = String.format("Failed to stop database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(), e.getClass().getName(), e.getMessage());
            actionSupport.addActionError(message);
            Logs.APP_LOG.error(message, e);
            log(message);
            return false;
        }
        return true;
    }

    /**
     * Makes the new DBControl the current one and starts it. If starting fails, reverts to the current DBControl.
     *
     * @return if the new DB was started successfully
     */
    private boolean startNewDB(DBControl currentControl, DBControl newControl) {
        // The target becomes current before it starts; on failure, `handleStartError` restores the
        // previous control through `revertDB`.
        dbControlFactory.setCurrentControl(newControl);
        try {
            newControl.start();
        } catch (CruDBException e) {
            handleStartError(currentControl, e);
            return false;
        } catch (IllegalStateException e) {
            handleStartError(currentControl, e);
            return false;
        }
        return true;
    }

    /**
     * Publish event about a need of hot restart to let infrastructure do something with our environment, think AO.
     */
    private void publishHotRestartEvent() {
        eventPublisher.publish(HotRestartEvent.INSTANCE);
    }

    /**
     * Makes the given control current again and restarts it; a failed restart is only reported,
     * leaving that control current but not started.
     */
    public void revertDB(DBControl dbControl) {
        dbControlFactory.setCurrentControl(dbControl);
        try {
            dbControl.start();
        } catch (CruDBException e) {
            final String message = String.format("Problem re-starting current database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(), e.getClass().getName(), e.getMessage());
            Logs.APP_LOG.error(message, e);
            actionSupport.addActionError(message);
            log(message);
        }
    }

    /**
     * The full message with the URL goes to the logs, but the action sees only the exception's own
     * message; the revert always follows.
     */
    private void handleStartError(DBControl dbControl, Exception e) {
        final String message = String.format("Problem starting database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(), e.getClass().getName(), e.getMessage());
        Logs.APP_LOG.error(message, e);
        log(message);
        actionSupport.addActionError(e.getMessage());
        revertDB(dbControl);
    }

    /**
     * Adds a new log entry
     */
    private synchronized void log(String message) {
        log.append(message + "\n");
    }

    /**
     * Exports the source database data as xml nodes to the writer.
     */
    private class ExportRunner implements Callable<Boolean> {

        final Writer writer;
        private Connection conn;

        private ExportRunner(Writer writer, Connection conn) {
            this.writer = writer;
            this.conn = conn;
        }

        public Boolean call() throws Exception {

            NodeStreamWriter nswriter = null;
            try {
                nswriter = new StAXStreamWriter(writer, "http://www.atlassian.com/fisheye/backup-1");
                final DBExporter exporter = new DBExporter(SQLBackup.IS_EXPORTABLE_TABLE, new ProgressMonitor() {
                    public void update(Message resource) {
                        // Only warnings reach the status log, keeping per-table progress from
                        // export out of it.
                        if (resource.isWarning()) {
                            log(resource.getMessage());
                        }
                    }
                });

                exporter.exportData(sourceDB.getInfo().type(), conn, nswriter);
                return true;
            } finally {
                IOHelper.close(nswriter);
            }
        }
    }

    /**
     * Runs on the executor, reading nodes from the pipe through a 1 MiB buffer and importing them
     * into the target; every progress message is logged, and the node reader and the raw pipe
     * reader are both closed afterwards.
     */
    private class ImportRunner implements Callable<Boolean> {
        final Reader reader;

        private ImportRunner(Reader reader) {
            this.reader = reader;
        }

        public Boolean call() throws Exception {

            NodeStreamReader nsreader = null;
            try {
                nsreader = new StAXStreamReader(new BufferedReader(reader, BUFFER_SIZE));
                final DBImporter importer = new DBImporter(new ProgressMonitor() {
                    public void update(Message resource) {
                        log(resource.getMessage());
                    }
                });
                importer.importData(nsreader, targetDB);
                return true;
            } finally {
                IOHelper.close(nsreader, reader);
            }
        }
    }
}
