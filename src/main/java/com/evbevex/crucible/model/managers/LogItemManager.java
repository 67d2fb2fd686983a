package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.LogItem;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the activity log of the reviews.
 */
public interface LogItemManager {
    /**
     * This interface only adds to the log; it has no update or delete.
     */
    LogItem getLogItemById(Integer logItemId);

    void addLogItem(LogItem logItem);

    List<LogItem> getLogItemsByIds(Collection<Integer> ids);

    /**
     * @return the items in order of creation, of comment items only the last one of each text
     */
    List<LogItem> getLogItems(LogItemSearchCriteria searchCriteria);
}
