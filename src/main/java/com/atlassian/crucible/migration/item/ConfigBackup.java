/*
 * Describes the configuration file as a backup item stored under the name config. The item is
 * mandatory, default, and counted as part of both Crucible and FishEye. Saving copies the
 * instance's configuration file into the archive through FileSaver.addPath. Restoring never reads
 * the zip. It writes the configuration that AppConfig currently holds in memory to the
 * configuration file's location.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.atlassian.crucible.migration.SaverFactory;
import com.evbevex.fisheye.AppConfig;

import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * The instance's config.xml, as config/config.xml of the archive. Every restore restores it: the restored
 * config is the one of the backup with the database settings given to the restore command.
 */
public class ConfigBackup extends FileBackupItem {

    public static class SaverImpl extends FileSaver {
        @Override
        public void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException {
            // addPath puts the item's name, set by SaverFactory, in front, so the entry becomes
            // config/config.xml.
            addPath(new File("config.xml"), AppConfig.getConfigurationFile(), zos, monitor);
        }
    }

    public String getName() {
        return "config";
    }

    public String getDescription() {
        return "the configuration (config.xml)";
    }

    public boolean isMandatory() {
        return true;
    }

    public boolean isDefault() {
        return true;
    }

    public boolean isCrucible() {
        return true;
    }

    public boolean isFishEye() {
        return true;
    }

    public Saver getSaver(AutowireCapableBeanFactory beanFactory) {
        return SaverFactory.create(beanFactory, SaverImpl.class, this);
    }

    public Restorer getRestorer(ZipFile zip, ProgressMonitor monitor, Map<String, String> properties) {
        return () -> {
            monitor.update(new Message("Restoring config.xml..."));
            File configFile = AppConfig.getConfigurationFile();
            // Creates any missing parent folders so that save can write into a new instance
            // directory; the result of mkdirs is ignored.
            configFile.getParentFile().mkdirs();
            AppConfig.getsConfig().getConfigDocument().save(configFile);
        };
    }
}
