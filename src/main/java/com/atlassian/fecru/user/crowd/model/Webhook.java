package com.atlassian.fecru.user.crowd.model;

/**
 * A URL told of user directory changes.
 */
public class Webhook {
    private Long id;

    public Long getId() {
        return id;
    }
}
