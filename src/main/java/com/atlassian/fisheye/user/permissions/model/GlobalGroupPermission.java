/*
 * Carries one group name and two access flags, one per product, which start false and change only
 * through their setters; the id has a getter and no setter.
 */
package com.atlassian.fisheye.user.permissions.model;

/**
 * Whether the members of a group may use FishEye and Crucible.
 */
public class GlobalGroupPermission {
    private Integer id;
    private String group;
    private boolean fisheyeUser;
    private boolean crucibleUser;

    /**
     * Package-private, so only code in this package or reflection can use it; it leaves the group
     * null and both flags false.
     */
    GlobalGroupPermission() {
    }

    public GlobalGroupPermission(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public boolean isFisheyeUser() {
        return fisheyeUser;
    }

    public void setFisheyeUser(boolean fisheyeUser) {
        this.fisheyeUser = fisheyeUser;
    }

    public boolean isCrucibleUser() {
        return crucibleUser;
    }

    public void setCrucibleUser(boolean crucibleUser) {
        this.crucibleUser = crucibleUser;
    }

    public Integer getId() {
        return id;
    }
}
