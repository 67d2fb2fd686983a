package com.atlassian.fecru.user.crowd.model;

/**
 * A user or group in a group of the user directory.
 */
public class InternalMembership {
    private Long id;
    private long parentId;
    private long childId;
    private String membershipType;
    private String groupType;
    private String parentName;
    private String lowerParentName;
    private String childName;
    private String lowerChildName;
    private long directoryId;

    public Long getId() {
        return id;
    }
}
