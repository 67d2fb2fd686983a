package com.atlassian.fecru.user.crowd.model;

/**
 * A group of the user directory.
 */
public class InternalGroup {
    private Long id;
    private String name;
    private String lowerName;
    private long directoryId;

    public Long getId() {
        return id;
    }
}
