/*
 * A user identified by user name: equals and hashCode use only username, so two objects with the
 * same name are equal whatever their ids. When a directory user is set, the display name and email
 * come from it. Otherwise the display name falls back to the user name and the email is null.
 */
package com.atlassian.fecru.user;

import com.atlassian.crowd.model.user.InternalUser;

/**
 * A user of FishEye and Crucible, by user name; backed by a user of the user directory once it has one.
 */
public class FecruUser {
    private Integer id;
    private String username;
    private boolean crucibleEnabled;
    /**
     * Held here in memory; FecruUserDAO.updateFailedLoginAttempts writes it to the stored record
     * and sets it on the object.
     */
    private long failedLoginAttempts;
    private UserProfile userProfile;
    private InternalUser backingCrowdUser;

    /**
     * Leaves every field unset, including the profile. FecruUserDAO loads users through Hibernate,
     * which needs a no-argument constructor.
     */
    FecruUser() {
    }

    public FecruUser(String username) {
        this.username = username;
        userProfile = new UserProfile();
    }

    public FecruUser(Integer id, String username) {
        this(username);
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public long getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(long failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public boolean isCrowdBacked() {
        return backingCrowdUser != null;
    }

    /** Whether the user has an active user of the directory behind it. */
    public boolean isEnabled() {
        // A backed but inactive directory user is crowd-backed and not enabled. With no backing
        // user, both isCrowdBacked and isEnabled are false.
        return backingCrowdUser != null && backingCrowdUser.isActive();
    }

    public String getDisplayName() {
        return backingCrowdUser == null ? username : backingCrowdUser.getDisplayName();
    }

    public String getEmail() {
        return backingCrowdUser == null ? null : backingCrowdUser.getEmailAddress();
    }

    public void setBackingCrowdUser(InternalUser backingCrowdUser) {
        this.backingCrowdUser = backingCrowdUser;
    }

    public boolean equals(Object o) {
        // Names are compared case-sensitively, so "Bob" and "bob" are different users.
        return o instanceof FecruUser && username != null && username.equals(((FecruUser) o).getUsername());
    }

    public int hashCode() {
        // Consistent with equals: users with the same name get the same hash.
        return username == null ? 0 : username.hashCode();
    }

    public String toString() {
        return username;
    }
}
