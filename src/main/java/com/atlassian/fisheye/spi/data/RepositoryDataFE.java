/*
 * Holds a repository's name and display name, both fixed at construction and only read through
 * getters.
 */
package com.atlassian.fisheye.spi.data;

/**
 * A repository as plugins see it.
 */
public class RepositoryDataFE {
    private final String name;
    private final String displayName;

    public RepositoryDataFE(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
