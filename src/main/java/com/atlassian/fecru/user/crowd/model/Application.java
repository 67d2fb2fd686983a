package com.atlassian.fecru.user.crowd.model;

/**
 * An application that uses the user directories.
 */
public class Application {
    /**
     * Null on a new instance; nothing in this class assigns it.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
