/*
 * Records a user in a group of one directory, keeping both names with English-locale lower-case
 * copies next to them.
 */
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

    InternalMembership() {
    }

    /** A user (child) in a group (parent). */
    public InternalMembership(long groupId, String groupName, long userId, String userName, long directoryId) {
        parentId = groupId;
        childId = userId;
        // The fixed type strings mark this as a user in a group, as opposed to a group in a group.
        membershipType = "GROUP_USER";
        groupType = "GROUP";
        parentName = groupName;
        lowerParentName = groupName.toLowerCase(java.util.Locale.ENGLISH);
        childName = userName;
        lowerChildName = userName.toLowerCase(java.util.Locale.ENGLISH);
        this.directoryId = directoryId;
    }

    public boolean isIn(String group) {
        // The comparison is case-insensitive through the lower-case copy, so a member of
        // "Developers" gives true for isIn("DEVELOPERS").
        return lowerParentName.equals(group.toLowerCase(java.util.Locale.ENGLISH));
    }

    /**
     * Updates the name and its lower-case copy together so they stay in step. The parent side is
     * left unchanged.
     */
    public void renameChild(String name) {
        childName = name;
        lowerChildName = name.toLowerCase(java.util.Locale.ENGLISH);
    }

    public Long getId() {
        return id;
    }
}
