package com.atlassian.fisheye.user.permissions.model;

/**
 * Whether a user may use FishEye and Crucible.
 */
public class GlobalUserPermission {
    /**
     * Null until set; nothing in this class assigns it.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
