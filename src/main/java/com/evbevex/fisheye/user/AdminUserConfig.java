/*
 * Reads and edits the system administrator users and groups held in the in-memory config.xml tree
 * of RootConfig. Every query and edit goes through admins(), which first creates the admins and
 * system-admins elements when absent, so callers never see them missing. Edits change only the
 * tree. removeUser writes the tree to disk itself through save(), while addGroup and removeGroup
 * leave saving to the caller.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.SystemAdminsType;

import java.io.IOException;
import java.util.Arrays;

/**
 * The system administrators that config.xml names: users and groups of {@code <security><admins><system-admins>}.
 */
public class AdminUserConfig {
    private final RootConfig rootConfig;

    public AdminUserConfig(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    /**
     * Creating missing elements here means even a read can add empty elements to the tree, and
     * they reach the file only on a later save.
     */
    private SystemAdminsType admins() {
        SecurityType security = rootConfig.getConfig().getSecurity();
        if (!security.isSetAdmins()) {
            security.addNewAdmins();
        }
        if (!security.getAdmins().isSetSystemAdmins()) {
            security.getAdmins().addNewSystemAdmins();
        }
        return security.getAdmins().getSystemAdmins();
    }

    public boolean isAdminUser(String username) {
        return Arrays.asList(admins().getUserArray()).contains(username);
    }

    public boolean isAdminGroup(GroupName group) {
        return Arrays.asList(admins().getGroupArray()).contains(group.getName());
    }

    public boolean isInAnAdminGroup(String username, GroupMembershipManager groupMembershipManager) {
        // Asks the membership manager once per configured group name and stops at the first group
        // that holds the user; an empty group list gives false.
        return Arrays.stream(admins().getGroupArray()).anyMatch(g -> groupMembershipManager.isUserInGroup(username, new GroupName(g)));
    }

    public void addGroup(GroupName group) {
        if (!isAdminGroup(group)) {
            admins().addGroup(group.getName());
        }
    }

    public void removeGroup(GroupName group) {
        SystemAdminsType admins = admins();
        // Walking from the last index down keeps the indexes still to visit valid after a removal,
        // and removes every duplicate: with names [a, b, a], removing a deletes index 2, then
        // index 0.
        for (int i = admins.sizeOfGroupArray() - 1; i >= 0; i--) {
            if (admins.getGroupArray(i).equals(group.getName())) {
                admins.removeGroup(i);
            }
        }
    }

    /** Takes the user out of the administrators and saves config.xml when it was one. */
    public void removeUser(String username) {
        SystemAdminsType admins = admins();
        boolean removed = false;
        for (int i = admins.sizeOfUserArray() - 1; i >= 0; i--) {
            if (admins.getUserArray(i).equals(username)) {
                admins.removeUser(i);
                removed = true;
            }
        }
        if (removed) {
            try {
                save();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void save() throws IOException {
        rootConfig.saveConfig();
    }
}
