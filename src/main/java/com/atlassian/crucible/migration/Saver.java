package com.atlassian.crucible.migration;

import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.util.Map;

/**
 * Writes one item of the instance into a backup archive.
 */
public interface Saver {
    /**
     * The archive holds several items, each in its own folder, and zos is where this item's
     * entries go. Progress is reported to monitor.
     */
    void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException;
}
