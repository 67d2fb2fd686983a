/*
 * A directory group holding its name, an English-locale lower-case copy and the id of its
 * directory. The id is not set by the constructor.
 */
package com.atlassian.fecru.user.crowd.model;

/**
 * A group of the user directory.
 */
public class InternalGroup implements com.atlassian.crowd.embedded.api.Group {
    private Long id;
    private String name;
    private String lowerName;
    private long directoryId;

    InternalGroup() {
    }

    public InternalGroup(String name, long directoryId) {
        this.name = name;
        // Locale.ENGLISH makes the lower-case result independent of the default locale. A null
        // name throws NullPointerException.
        this.lowerName = name.toLowerCase(java.util.Locale.ENGLISH);
        this.directoryId = directoryId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
