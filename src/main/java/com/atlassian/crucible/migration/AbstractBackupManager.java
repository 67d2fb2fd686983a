package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.ConfigBackup;
import com.atlassian.crucible.migration.item.FishEyeCacheBackup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items a backup of this program holds, by name, in the order they are restored.
 */
public abstract class AbstractBackupManager {
    public static final Map<String, BackupItem> items;

    static {
        // LinkedHashMap keeps the array's order, so config comes before the FishEye cache. An item
        // whose name is already present replaces the earlier value but keeps its position.
        Map<String, BackupItem> map = new LinkedHashMap<>();
        for (BackupItem item : new BackupItem[]{new ConfigBackup(), new FishEyeCacheBackup()}) {
            map.put(item.getName(), item);
        }
        // The static block fills the map once, and only this read-only view of it is exposed.
        items = Collections.unmodifiableMap(map);
    }
}
