package com.atlassian.crucible.migration;

import de.schlichtherle.util.zip.ZipFile;

import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * A part of an instance that a backup holds in its own top-level folder of the archive, named getName().
 */
public interface BackupItem {
    /**
     * Also the name of the item's top-level folder in the archive, and its key in
     * AbstractBackupManager.items.
     */
    String getName();

    String getDescription();

    /** Restored with every restore, whichever items are asked for. */
    boolean isMandatory();

    /** Backed up when no items are asked for. */
    boolean isDefault();

    boolean isCrucible();

    boolean isFishEye();

    Saver getSaver(AutowireCapableBeanFactory beanFactory);

    /**
     * May refuse with BackupException before anything is restored. The returned restorer does the
     * actual work.
     */
    Restorer getRestorer(ZipFile zip, ProgressMonitor monitor, Map<String, String> properties) throws BackupException;
}
