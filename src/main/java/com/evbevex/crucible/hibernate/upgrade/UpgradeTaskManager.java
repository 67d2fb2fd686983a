package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;

import java.sql.Connection;

/**
 * The upgrade tasks by schema version. The schema starts at the current version, so no version has Java work.
 */
public class UpgradeTaskManager {
    private static final UpgradeTask NONE = new UpgradeTask() {
        public void beforeUpgradeScript(Connection conn, DBType type) {
        }

        public void afterUpgradeScript(Connection conn, DBType type) {
        }

        public void upgradeFailed(Connection conn, DBType type) {
        }
    };

    /**
     * Every version gets the same no-op task, so callers never receive null and need no check.
     */
    public static UpgradeTask findUpgradeTasks(int version) {
        return NONE;
    }
}
