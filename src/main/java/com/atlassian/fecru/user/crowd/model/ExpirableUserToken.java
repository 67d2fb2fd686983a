package com.atlassian.fecru.user.crowd.model;

/**
 * A token that lets a user reset a password until it expires.
 */
public class ExpirableUserToken {
    /**
     * Null on a new instance; nothing in this class assigns it.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
