package com.atlassian.fisheye.user.permissions.model;

/**
 * Whether the members of a group may use FishEye and Crucible.
 */
public class GlobalGroupPermission {
    private Integer id;
    private String group;
    private boolean fisheyeUser;
    private boolean crucibleUser;

    public Integer getId() {
        return id;
    }
}
