package com.atlassian.fisheye.spi.admin.data;

/**
 * A repository as the admin API describes it.
 */
public class RepositoryData {
    private final String name;

    /**
     * Carries only the name; no other repository setting is held here.
     */
    public RepositoryData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
