package com.atlassian.fecru.user.crowd.model;

/**
 * Another name of a user in one application.
 */
public class Alias {
    /**
     * Null on a new instance; nothing in this class assigns it.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
