package com.atlassian.crucible.migration;

import java.io.IOException;

/**
 * Restores one item of a backup archive into the instance.
 */
public interface Restorer {
    /**
     * I/O failures of the restore go to the caller.
     */
    void restore() throws IOException;
}
