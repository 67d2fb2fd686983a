/*
 * Migrates per-user licence flags into Crowd groups, memberships and global permission rows,
 * working directly over a JDBC connection. perform runs three steps in a fixed order. First it
 * grants global permissions to the Crowd resync groups from the security config, or to the system
 * admin groups if no resync groups are set. Then it creates a FishEye-users group and a
 * Crucible-users group in directory 1 and, if given, in the LDAP directory. Last it batch-inserts
 * memberships for the users of those directories. The group step must run before the membership
 * step, because it fills the group-name fields and directory-to-group-id maps that step reads,
 * while both counters are shared across steps.
 */
package com.evbevex.crucible.hibernate.upgrade.crowd;

import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.config1.GroupType;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Transforms license information into crowd groups.
 */
public class MigrateUserLicenses {

    private final Connection conn;
    private final Logger log;
    private final Optional<Integer> ldapDirectoryId;
    private final Optional<Integer> crowdDirectoryId;

    /**
     * Overwritten by addDefaultGroups with the next free cwd_group id; each created group takes
     * the current value and advances it.
     */
    private int cwdGroupId = 1;
    /**
     * Id for the next cru_global_permission row; addGlobalPermission advances it only when it
     * actually inserts a row.
     */
    private long cruPermissionId = 1;

    private String crucibleUsersGroupName;
    /**
     * Directory id to the cwd_group id of the Crucible-users group created in that directory;
     * filled by addGroup and read when adding memberships.
     */
    private Map<Integer, Integer> dirToCrucibleGroupId = Maps.newHashMap();

    private String fishEyeUsersGroupName;
    private Map<Integer, Integer> dirToFishEyeGroupId = Maps.newHashMap();

    public MigrateUserLicenses(Connection conn, Logger log, Optional<Integer> ldapDirectoryId, Optional<Integer> crowdDirectoryId) {
        this.conn = conn;
        this.log = log;
        this.ldapDirectoryId = ldapDirectoryId;
        this.crowdDirectoryId = crowdDirectoryId;
    }

    public void perform() throws SQLException {
        log.info("Migrating user licenses");

        // Order matters: addInternalAndLdapMigratedUsersToDefaultGroups uses the group names and
        // id maps that addDefaultGroups sets.
        migrateCrowdGroups();
        addDefaultGroups();
        addInternalAndLdapMigratedUsersToDefaultGroups();

        log.info("Done migrating user licenses");
    }

    private void migrateCrowdGroups() {
        CrowdUpgradeUtil.getSecurityConfig()
                .ifPresent(security -> {
                    // Crowd groups are granted with crucible=true, so they get both FishEye and
                    // Crucible access.
                    Consumer<String> addGlobalPermissionForGroup = groupName -> {
                        log.info("Adding permission to Crowd group " + groupName);
                        addGlobalPermission(groupName, true);
                    };
                    // With no security config or no Crowd section, nothing is granted here.
                    if (security.isSetCrowd()) {
                        GroupType[] groupArray;
                        if (security.getCrowd().isSetResyncGroupsList()) {
                            groupArray = security.getCrowd().getResyncGroupsList().getGroupArray();
                        } else {
                            groupArray = new GroupType[0];
                        }

                        if (groupArray.length > 0) {
                            Arrays.stream(groupArray)
                                    .map(GroupType::getName)
                                    .forEach(addGlobalPermissionForGroup);
                        } else {
                            log.warn("No groups were selected to synchronise from Crowd. "
                                    + "You'll have to manually set up global permissions before "
                                    + "users can access the application (see "
                                    + HelpUtil.getFishEyeHelpPath("fisheye.global.permissions") + ").");

                            // Fallback when no resync groups are listed: the system admin groups
                            // get the permission instead, so admins can still reach the
                            // application.
                            String[] adminGroups;
                            if (security.isSetAdmins() && security.getAdmins().isSetSystemAdmins()) {
                                adminGroups = security.getAdmins().getSystemAdmins().getGroupArray();
                            } else {
                                adminGroups = new String[0];
                            }

                            if (adminGroups.length > 0) {
                                Arrays.stream(adminGroups)
                                        .forEach(addGlobalPermissionForGroup);
                            } else {
                                log.warn("No admin groups are present. Use admin password to log in to the administration panel.");
                            }
                        }
                    }
                });
    }

    /**
     * Add internal and LDAP users to the "fisheye-users" group.
     * Those of them with Crucible enabled are also added to the "crucible-users" group.
     */
    private void addInternalAndLdapMigratedUsersToDefaultGroups() throws SQLException {
        int userCount = 0;

        try (PreparedStatement query = conn.prepareStatement(
                "SELECT cwd_user.id, cwd_user.directory_id, cwd_user.user_name, cru_user.cru_crucible_enabled "
                        + "FROM cwd_user, cru_user "
                        + "WHERE cwd_user.id = cru_user.cru_user_id"
        )) {
            try (ResultSet resultSet = query.executeQuery()) {
                // Membership ids continue after the current maximum, and each queued row takes the
                // next one, so a user with Crucible enabled consumes two ids.
                int membershipId = getNextId("id", "cwd_membership");

                try (PreparedStatement addMembershipStatement = conn.prepareStatement("INSERT INTO cwd_membership (id, parent_id, child_id, membership_type, group_type, parent_name, lower_parent_name, child_name, lower_child_name, directory_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    while (resultSet.next()) {
                        int userId = resultSet.getInt(1);
                        int directoryId = resultSet.getInt(2);
                        String username = resultSet.getString(3);
                        boolean crucible = resultSet.getBoolean(4);

                        // Only directory 1 and the configured LDAP directory get memberships;
                        // users of other directories are logged and skipped.
                        if (isInternalOrLdapDir(directoryId)) {
                            userCount++;
                            CrowdUpgradeUtil.addGroupMembershipBatch(addMembershipStatement, membershipId++, userId, username,
                                    dirToFishEyeGroupId.get(directoryId), fishEyeUsersGroupName, directoryId);

                            // Every migrated user joins the FishEye group; only those with the
                            // Crucible flag also join the Crucible group of the same directory.
                            if (crucible) {
                                CrowdUpgradeUtil.addGroupMembershipBatch(addMembershipStatement, membershipId++, userId, username,
                                        dirToCrucibleGroupId.get(directoryId), crucibleUsersGroupName, directoryId);
                            }
                        } else if (isCrowdDir(directoryId)) {
                            log.debug("Not migrating license for " + username + " as the user is a part of the Crowd directory");
                        } else {
                            log.warn("Not migrating license for " + username + " as the user is a part of an unknown directory");
                        }

                        // Checked after every row, so the pending batch is sent whenever the
                        // migrated count is a multiple of 200 (200, 400, …).
                        if (userCount % 200 == 0) {
                            log.info("Migrated " + userCount + " user licenses");
                            addMembershipStatement.executeBatch();
                        }
                    }

                    // Sends whatever is left after the last multiple of 200.
                    addMembershipStatement.executeBatch();
                }
            }
        }
    }

    /**
     * Add groups "fisheye-users" and "crucible-users".
     * Each group is created in the internal directory and, if present, in the LDAP directory.
     */
    private void addDefaultGroups() throws SQLException {
        // New groups are numbered after the highest existing cwd_group id.
        cwdGroupId = getNextId("id", "cwd_group");
        fishEyeUsersGroupName = addDefaultGroup("fisheye-users", false);
        crucibleUsersGroupName = addDefaultGroup("crucible-users", true);
    }

    private int getNextId(String idField, String tableName) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // MAX over an empty table still returns one row holding NULL; getInt turns that into
            // 0, so the result is 1.
            try (ResultSet resultSet = statement.executeQuery("SELECT MAX(" + idField + ") FROM " + tableName)) {
                if (resultSet.next()) {
                    return resultSet.getInt(1) + 1;
                } else {
                    return 1;
                }
            }
        }
    }

    private String addDefaultGroup(String name, boolean crucible) throws SQLException {
        // Matches on lower_group_name with the name passed exactly as given.
        Predicate<String> existsCrowdGroup = groupName -> CrowdUpgradeUtil.countRows(conn, "cwd_group", "lower_group_name = ?",
                groupName) != 0;

        String targetGroupName;
        if (existsCrowdGroup.test(name)) {
            // If the default name is taken, generateNewName is handed the negated predicate, so it
            // yields a name with no existing cwd_group row.
            targetGroupName = CrowdUpgradeUtil.generateNewName(name, existsCrowdGroup.negate());
        } else {
            targetGroupName = name;
        }

        log.info("Creating group " + targetGroupName + " with permission " + (crucible ? "'Crucible users'" : "'FishEye users'"));

        // Directory 1 gets the first id; the LDAP copy, if present, takes the next, e.g. ids 7 and
        // 8.
        addGroup(targetGroupName, cwdGroupId++, crucible, 1);
        ldapDirectoryId.ifPresent(dirId -> addGroup(targetGroupName, cwdGroupId++, crucible, dirId));
        // One permission row per group name, shared by both directory copies.
        addGlobalPermission(targetGroupName, crucible);

        return targetGroupName;
    }

    private void addGlobalPermission(String targetGroupName, boolean crucible) {
        // The existence check uses the normalised name, so a group already granted earlier, for
        // example as a Crowd group, is not inserted twice.
        final String normalisedGroupName = CrowdUpgradeUtil.NORMALIZE_GROUP.apply(targetGroupName);
        if (CrowdUpgradeUtil.countRows(conn, "cru_global_permission", "cru_group = ?", normalisedGroupName) == 0) {
            log.debug("Adding " + normalisedGroupName + " with crucible=" + crucible + " to cru_global_permission");
            CrowdUpgradeUtil.executeUpdate(conn, "INSERT INTO cru_global_permission (cru_id, cru_group, cru_fisheye_user, cru_crucible_user) VALUES (?, ?, ?, ?)",
                    cruPermissionId++, normalisedGroupName, true, crucible);
        } else {
            log.debug("Not adding " + normalisedGroupName + " to cru_global_permission, row already exists");
        }
    }

    private void addGroup(String targetGroupName, int cwdGroupId, boolean crucible, int directoryId) {
        // The group's date is set to the current time.
        CrowdUpgradeUtil.addCrowdGroup(conn, cwdGroupId, new Date(System.currentTimeMillis()), targetGroupName, directoryId);
        if (crucible) {
            dirToCrucibleGroupId.put(directoryId, cwdGroupId);
        } else {
            dirToFishEyeGroupId.put(directoryId, cwdGroupId);
        }
    }

    private boolean isCrowdDir(int directoryId) {
        return crowdDirectoryId
                .filter(crowdDirId -> directoryId == crowdDirId)
                .isPresent();
    }

    private boolean isInternalOrLdapDir(int directoryId) {
        // Directory 1 always counts; the LDAP directory counts only when an id was supplied.
        return directoryId == 1 || ldapDirectoryId.filter(ldapDirId -> directoryId == ldapDirId).isPresent();
    }
}
