/*
 * Answers and changes group membership through the embedded Crowd directory, addressing users by
 * name and groups by their GroupName string.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.fecru.user.GroupName;

/**
 * The groups users belong to.
 */
public class GroupMembershipManager {
    private final CrowdService crowdService;

    public GroupMembershipManager(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** Adds the user to the group when both exist; whether it did. */
    public boolean tryAddUserToGroup(GroupName groupName, String username) {
        Group group = crowdService.getGroup(groupName.getName());
        User user = crowdService.getUser(username);
        // A missing group or user is reported as false rather than an exception, as is a directory
        // that refuses the change below.
        if (group == null || user == null) {
            return false;
        }
        try {
            crowdService.addUserToGroup(user, group);
            return true;
        } catch (OperationNotPermittedException e) {
            return false;
        }
    }

    public boolean isUserInGroup(String username, GroupName group) {
        // AdminUserConfig.isInAnAdminGroup calls this once for each admin group.
        return crowdService.isUserMemberOfGroup(username, group.getName());
    }
}
