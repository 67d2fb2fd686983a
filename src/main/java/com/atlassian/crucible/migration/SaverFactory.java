/*
 * Builds a saver of the given class through Spring and, for file savers, attaches the backup item.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.FileBackupItem;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Makes an item's saver with its collaborators from the application context.
 */
public class SaverFactory {
    public static Saver create(AutowireCapableBeanFactory beanFactory, Class<? extends Saver> type, BackupItem item) {
        // AUTOWIRE_CONSTRUCTOR fills constructor arguments from the context; false turns off
        // dependency checking.
        Saver saver = (Saver) beanFactory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        // File savers need the item, because their entry names begin with its name.
        if (saver instanceof FileBackupItem.FileSaver) {
            ((FileBackupItem.FileSaver) saver).setItem(item);
        }
        return saver;
    }
}
