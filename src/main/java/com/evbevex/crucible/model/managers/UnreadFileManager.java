package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.FileRevisionExtraInfo;

/**
 * Keeps which users have read which review items.
 */
public interface UnreadFileManager {
    /**
     * Drops the read statuses kept for the item.
     */
    void deleteReadStatuses(FileRevisionExtraInfo frx);
}
