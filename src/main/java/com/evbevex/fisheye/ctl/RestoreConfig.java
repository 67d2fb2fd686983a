/*
 * Loads config/config.xml from a backup archive. When the restore parameters name a database type,
 * it replaces the backed-up database settings with ones built from the sql.* parameters. The
 * archive, parameter map and progress monitor are held as given. Each call to getConfigFromBackup
 * reads and parses the entry afresh and reports the override through the monitor.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.item.Message;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.xmlbeans.XmlException;

/**
 * The config.xml of a backup archive (config/config.xml), with the database settings given to the restore
 * command (sql.dbtype, sql.jdbcurl, sql.username, sql.password, sql.driver, sql.driversource) in place of the
 * backed-up ones.
 */
public class RestoreConfig {
    private final ZipFile zip;
    private final Map<String, String> params;
    private final ProgressMonitor monitor;

    public RestoreConfig(ZipFile zip, Map<String, String> params, ProgressMonitor monitor) {
        this.zip = zip;
        this.params = params;
        this.monitor = monitor;
    }

    public ConfigDocument getConfigFromBackup() throws IOException, ConfigException {
        // The entry name is built with this separator, "/" by default, so a backslash separator
        // looks up the entry with a backslash between config and config.xml.
        String separator = params.getOrDefault("restorer.file.separator", "/");
        ZipEntry entry = zip.getEntry("config" + separator + "config.xml");
        if (entry == null) {
            throw new FileNotFoundException("config" + separator + "config.xml");
        }
        ConfigDocument doc;
        // The stream is closed even when parsing fails.
        try (InputStream in = zip.getInputStream(entry)) {
            doc = ConfigDocument.Factory.parse(in);
        } catch (XmlException e) {
            throw new ConfigException("Invalid config.xml in backup: " + e.getMessage(), e);
        }
        String type = params.get("sql.dbtype");
        // Without sql.dbtype, or with a document that has no config root, the backed-up settings
        // are returned unchanged.
        if (type != null && doc.getConfig() != null) {
            monitor.update(new Message("Using database type " + type + " given on the command line"));
            // The old element is removed first so the new settings do not sit beside the backed-up
            // ones.
            if (doc.getConfig().isSetDatabase()) {
                doc.getConfig().unsetDatabase();
            }
            // For the HSQL type the document is left with no database element at all; any other
            // type gets a new one with a connection.
            if (!DBType.HSQL.getConfigEnumName().equals(type)) {
                DatabaseType db = doc.getConfig().addNewDatabase();
                db.setType(DatabaseType.Type.Enum.forString(type));
                ConnectionType conn = db.addNewConnection();
                conn.setJdbcurl(params.get("sql.jdbcurl"));
                // Optional keys are applied only when present, so an absent key leaves that
                // setting out.
                if (params.containsKey("sql.username")) {
                    conn.setUsername(params.get("sql.username"));
                }
                if (params.containsKey("sql.password")) {
                    conn.setPassword(params.get("sql.password"));
                }
                if (params.containsKey("sql.driver")) {
                    conn.setDriver(params.get("sql.driver"));
                }
                if (params.containsKey("sql.driversource")) {
                    conn.setDriverSource(DriverSource.Enum.forString(params.get("sql.driversource")));
                }
            }
        }
        return doc;
    }
}
