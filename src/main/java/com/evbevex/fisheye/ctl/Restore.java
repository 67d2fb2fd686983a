/*
 * Command-line restore of a backup zip archive into the instance directory. run copies the
 * arguments, handles the instance-dir override and common options, then processArgs fills the
 * filename, quiet, list and includes fields and the params map. In list mode it prints
 * backup.properties and the item names and stops; otherwise it takes the instance lock, works out
 * which top-level items to restore, loads config.xml from the backup into the root config and
 * starts a Spring context. It then builds a Restorer for each mandatory or selected item and runs
 * them only if all were created, and its finally block destroys the context and releases the lock.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.AbstractBackupManager;
import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.NoOpProgressMonitor;
import com.atlassian.crucible.migration.PrintStreamProgressMonitor;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.item.Message;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.google.common.base.Strings;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Restore extends BaseCommand {
    /**
     * Built once at class load: the dbtype choices come from every DBType config enum name, and
     * one option line is generated per non-mandatory entry of AbstractBackupManager.items, its
     * name left-padded to 19 columns by "%-19s".
     */
    private static final String USAGE =
            "Usage: fisheyectl.sh restore -f FILE [OPTIONS] [BACKUP ITEMS]\n" +
                    "\n" +
                    "Restores a FishEye/Crucible backup instance.\n" +
                    "When using an external database, make sure the JDBC driver file is present in\n" +
                    "the FISHEYE_INST/lib directory when running restore.\n" +
                    "This command supports partial restores (e.g. use --cache to only restore the\n" +
                    "caches). When no items are specified, everything is restored.\n" +
                    "\n" +
                    "OPTIONS:\n" +
                    "   -l, --list            list the contents of this backup and exit\n" +
                    "   -q, --quiet           suppress output\n" +
                    "   -f, --file FILE       restore the backup in FILE (required)\n" +
                    "   -h, --help            display this help and exit\n" +
                    "   -t, --dbtype          database type [" +
                    Arrays.stream(DBType.values())
                            .map(DBType::getConfigEnumName)
                            .collect(Collectors.joining("|")) + "]\n" +
                    "                         (if specified the commandline jdbcurl, driver and driver-source params will be used instead of the backed up ones)\n" +
                    "                         (if --dbtype=hsql, the following are ignored: --jdbcurl, --driver, --driver-source, --username, --password)\n" +
                    "   -j, --jdbcurl         JDBC URL of the SQL database (requires --dbtype)\n" +
                    "   -u, --username        JDBC username of the SQL database\n" +
                    "   -p, --password        JDBC password of the SQL database\n" +
                    "   -d, --driver          optional JDBC driver class of the SQL database (requires --dbtype)\n" +
                    "   -s, --driver-source   optional JDBC driver source (requires --dbtype)\n" +
                    "                         Either 'bundled' (default, use the bundled driver) or 'user' (use the driver from FISHEYE_INST/lib)\n" +
                    "   --no-batch-sql        do not batch SQL inserts (can assist when diagnosing errors)\n" +
                    "   --force               overwrite existing database without warning\n" +
                    "\n" +
                    "BACKUP ITEMS:\n" + AbstractBackupManager.items.entrySet().stream()
                    .filter(e -> !e.getValue().isMandatory())
                    .map(e -> String.format("   --%-19s restore %s\n", e.getKey(), e.getValue().getDescription()))
                    .collect(Collectors.joining());

    private boolean quiet = false;
    private String filename = null;
    private boolean list = false;
    /**
     * Item names chosen by --name options; run later replaces it with a checked copy or, when
     * empty, with every item present in the archive.
     */
    private Set<String> includes = new HashSet<>();
    /**
     * Settings shared with RestoreConfig and every restorer: processArgs adds keys such as
     * "sql.jdbcurl", "nobatch" and "force", and run adds "restorer.file.separator".
     */
    private final Map<String, String> params = new HashMap<>();

    protected int run(String... args) {
        // A mutable LinkedList is needed because the argument helpers remove consumed arguments
        // from the front; the list from Arrays.asList cannot shrink.
        List<String> argsCopy = new LinkedList<>(Arrays.asList(args));

        // The instance-directory override is handled first, before logging is set up and before
        // any other argument is parsed.
        if (!overrideFishEyeInst(argsCopy, System.err)) {
            System.err.println(USAGE);
            return 1;
        }
        setupLogging(true);

        if (!handleCommonArguments(argsCopy, System.err)
                || !processArgs(argsCopy)) {
            System.err.println(USAGE);
            return 1;
        }
        try {
            ZipFile zip = new ZipFile(filename);
            // List mode returns before the instance lock is taken and before any context is
            // started.
            if (list) {
                return list(zip);
            }
            InstanceLock lock = InstanceLock.acquireLock();
            // A null lock is reported as FishEye running, and the command exits with 1 having
            // started nothing.
            if (lock == null) {
                System.err.println("FishEye appears to be running. Shutdown before running restore.");
                return 1;
            }
            FileSystemXmlApplicationContext applicationContext = null;
            // This local copy shadows the field with the same value.
            boolean quiet = this.quiet;
            ProgressMonitor monitor = quiet ? NoOpProgressMonitor.INSTANCE : new PrintStreamProgressMonitor(System.out);
            try {
                Collection<String> itemsPresent = getItems(zip);
                // use Zip file entry separator
                params.put("restorer.file.separator", useBackslashSeparator(zip) ? "\\" : "/");
                // Every requested item must be a top-level entry of the archive; the first one
                // missing ends the command with 1 before any context starts.
                if (!includes.isEmpty()) {
                    // check that all specified items are present in the backup archive
                    Set<String> tmp = new HashSet<>();
                    for (String name : includes) {
                        if (!itemsPresent.contains(name)) {
                            System.err.println("Item not found in backup archive: " + name);
                            return 1;
                        }
                        tmp.add(name);
                    }
                    includes = tmp;
                } else {
                    // With no items requested, every item found in the archive is restored.
                    includes = new HashSet<>(itemsPresent);
                }

                monitor.update(new Message("Starting Spring Context..."));

                RootConfig rootConfig = AppConfig.getsConfig();

                ConfigDocument configFromBackup;
                try {
                    // RestoreConfig receives params, which carry the command-line database
                    // options; a FileNotFoundException is reported as a backup with no config.xml.
                    configFromBackup = new RestoreConfig(zip, params, monitor).getConfigFromBackup();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.err.println(String.format("Restore failed - no config.xml was found in the file backup file specified %s", filename));
                    return 1;
                }
                // The backup's configuration is loaded and its DB driver set up before the Spring
                // context is created below.
                rootConfig.load(configFromBackup);
                rootConfig.setupDBDriver();

                applicationContext = createApplicationContext();

                monitor.update(new Message("Spring Context started"));
                
                // All restorers are created before any runs: mandatory items are always attempted,
                // unselected optional items skipped, and a BackupException only records a warning
                // and marks failure so the loop continues.
                Collection<Restorer> restorers = new ArrayList<>();
                boolean fail = false;
                for (Map.Entry<String, BackupItem> entry : AbstractBackupManager.items.entrySet()) {
                    String name = entry.getKey();
                    BackupItem item = entry.getValue();
                    try {
                        if (!item.isMandatory() && !includes.contains(name)) {
                            continue;
                        }
                        restorers.add(item.getRestorer(zip, monitor, params));
                    } catch (BackupException be) {
                        monitor.update(Message.newWarning(be));
                        fail = true;
                    }
                }
                // Creating no restorer at all also counts as failure.
                if (restorers.size() == 0) {
                    fail = true;
                    monitor.update(new Message("Nothing found to restore in file '" + filename + "'"));
                }
                // If any restorer could not be created nothing is restored, so a restore either
                // starts with every requested item or not at all.
                if (fail) {
                    return 1;
                }
                // Restorers run in the iteration order of AbstractBackupManager.items.
                for (Restorer r : restorers) {
                    r.restore();
                }
                monitor.update(new Message("Backup restored successfully."));
                return 0;
            } catch (ConfigException e) {
                monitor.update(Message.newWarning("Invalid configuration file found in zip file"));
                return 1;
            } finally {
                if (applicationContext != null) destroyApplicationContext();
                lock.release();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.err.println(String.format("Restore failed. This may leave your target FISHEYE_INST directory (%s) in an inconsistent state.", AppConfig.getInstanceDir().getAbsolutePath()));
            return 1;
        }
    }

    /**
     * Returns true when the config.xml entry found is named with a backslash (index 6 in
     * "config\config.xml"); an archive with neither form gives false, so run uses "/".
     */
    private boolean useBackslashSeparator(ZipFile zip) {
        Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            String entry = en.nextElement().getName();
            if ("config/config.xml".equals(entry) || "config\\config.xml".equals(entry)) {
                return entry.indexOf('\\') > 0;
            }
        }
        return false;
    }

    /**
     * Item names are the component at index 0 of each entry's Path; empty components and
     * backup.properties are excluded, and the set removes duplicates.
     */
    private Collection<String> getItems(ZipFile zip) {
        Set<String> items = new HashSet<>();
        Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            ZipEntry entry = en.nextElement();
            String base = new Path(entry.getName()).getComponent(0);
            if (!Strings.isNullOrEmpty(base) && !"backup.properties".equals(base)) {
                items.add(base);
            }
        }
        return items;
    }

    /**
     * A zip without backup.properties is rejected with 1; otherwise each property is printed, then
     * the items in the set's unspecified order.
     */
    private int list(ZipFile zip) throws IOException {
        ZipEntry meta = zip.getEntry("backup.properties");
        if (meta == null) {
            System.err.println("Not a valid " + AppConfig.getProductName() + " backup archive.");
            return 1;
        }
        Properties props = new Properties();
        props.load(zip.getInputStream(meta));
        for (Object key : props.keySet()) {
            System.out.println(key.toString() + ": " + props.get(key));
        }
        System.out.println("items: " + String.join(", ", getItems(zip)));
        return 0;
    }

    public static void main(String[] args) {
        System.exit(new Restore().run(args));
    }

    /**
     * Arguments are consumed from the front; an option that takes a value removes the next
     * argument, so a missing value throws IndexOutOfBoundsException, which the catch below turns
     * into a bad-argument exit. The loop stops at the first bad argument.
     */
    private boolean processArgs(List<String> args) {
        boolean exit = false;
        String key = null;
        try {
            while (!exit && args.size() > 0) {
                key = args.remove(0);
                if ("-q".equals(key) || "--quiet".equals(key)) {
                    quiet = true;
                } else if ("-f".equals(key) || "--file".equals(key)) {
                    filename = args.remove(0);
                } else if ("-j".equals(key) || "--jdbcurl".equals(key)) {
                    params.put("sql.jdbcurl", args.remove(0));
                } else if ("-u".equals(key) || "--username".equals(key)) {
                    params.put("sql.username", args.remove(0));
                } else if ("-p".equals(key) || "--password".equals(key)) {
                    params.put("sql.password", args.remove(0));
                } else if ("-d".equals(key) || "--driver".equals(key)) {
                    params.put("sql.driver", args.remove(0));
                } else if ("-s".equals(key) || "--driver-source".equals(key)) {
                    // Lower-cased before validation, so "USER" is accepted and stored as "user".
                    String driverSource = args.remove(0).toLowerCase();
                    if (DriverSource.Enum.forString(driverSource) == null) {
                        System.err.println("Invalid driver source '" + driverSource + "'.");
                        exit = true;
                    } else {
                        params.put("sql.driversource", driverSource);
                    }
                } else if ("-t".equals(key) || "--dbtype".equals(key)) {
                    String type = args.remove(0).toLowerCase();
                    // "built-in" is an alias for HSQL's config enum name; any other value must be
                    // a valid DatabaseType string after lower-casing.
                    if ("built-in".equalsIgnoreCase(type)) {
                        params.put("sql.dbtype", DBType.HSQL.getConfigEnumName());
                    } else if(DatabaseType.Type.Enum.forString(type) == null) {
                        System.err.println("Invalid dbtype '" + type + "'.");
                        exit = true;
                    } else {
                        params.put("sql.dbtype", type);
                    }
                } else if ("--no-batch-sql".equals(key)) {
                    params.put("nobatch", "nobatch");
                } else if ("--force".equals(key)) {
                    params.put("force", String.valueOf(true));
                } else if ("-l".equals(key) || "--list".equals(key)) {
                    list = true;
                } else if (key.startsWith("--")) {
                    String name = key.substring("--".length());
                    BackupItem item = AbstractBackupManager.items.get(name);
                    if (item == null || item.isMandatory()) {
                        // unknown or mandatory item
                        exit = true;
                    } else {
                        includes.add(name);
                    }
                } else {
                    exit = true;
                }
            }
        } catch (RuntimeException re) {
            exit = true;
        }
        // Fails when -f was never given or an argument was bad; the offending key is appended back
        // to args so reportBadArgument includes it.
        if (filename == null || exit) {
            if (exit && key != null) {
                args.add(key);
            }
            if (exit) {
                reportBadArgument(args);
            }
            return false;
        }
        return true;
    }

    /**
     * The cross-repository Lucene index of the global config is initialised before the restore
     * context is built.
     */
    public static FileSystemXmlApplicationContext createApplicationContext() {
        AppConfig.getsConfig().initCrossRepLuceneIndex();
        return new RestoreApplicationContext();
    }

    /**
     * Shuts the global config down, then closes the context held by SpringContext, which must be a
     * FileSystemXmlApplicationContext for the cast to succeed.
     */
    public static void destroyApplicationContext() {
        AppConfig.getsConfig().fullShutdown();
        ((FileSystemXmlApplicationContext) SpringContext.getApplicationContext()).close();
    }

    /**
     * Loads WEB-INF/restoreApplicationContext.xml under the web-app location as a file URI; the
     * private constructor means only createApplicationContext creates one.
     */
    public static class RestoreApplicationContext extends FileSystemXmlApplicationContext {
        private RestoreApplicationContext() {
            super(createUrl("WEB-INF/restoreApplicationContext.xml"));
        }

        private static String createUrl(String path) {
            File base = AppConfig.getWebAppLocation();
            return new File(base, path).toURI().toString();
        }
    }

}
