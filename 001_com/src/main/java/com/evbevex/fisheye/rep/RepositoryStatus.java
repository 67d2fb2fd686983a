package com.evbevex.fisheye.rep;

/**
 * The state of one repository's scanning.
 */
public class RepositoryStatus {
    private final String name;

    public RepositoryStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
