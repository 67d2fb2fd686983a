package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.GroupName;

/**
 * A group and whether its members are system administrators.
 */
public class GroupInfo {
    private final GroupName name;
    private final boolean admin;

    /**
     * Admin status is fixed at construction; a changed group needs a new instance.
     */
    public GroupInfo(GroupName name, boolean admin) {
        this.name = name;
        this.admin = admin;
    }

    public GroupName getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }
}
