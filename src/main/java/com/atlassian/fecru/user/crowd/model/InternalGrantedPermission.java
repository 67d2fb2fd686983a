package com.atlassian.fecru.user.crowd.model;

/**
 * A permission granted to a group on the user directories.
 */
public class InternalGrantedPermission {
    /**
     * Null on a new instance; nothing in this class assigns it.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
