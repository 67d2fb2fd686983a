/*
 * A mapped user-directory record that exposes only its id.
 */
package com.atlassian.fecru.user.crowd.model;

/**
 * A user directory.
 */
public class Directory {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }
}
