package com.atlassian.fecru.user.crowd.model;

/**
 * A setting of the user directory store.
 */
public class Property {
    private Long id;

    public Long getId() {
        return id;
    }
}
