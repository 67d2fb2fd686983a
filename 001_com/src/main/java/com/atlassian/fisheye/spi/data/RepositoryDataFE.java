package com.atlassian.fisheye.spi.data;

/**
 * A repository as FishEye's remote API describes it.
 */
public class RepositoryDataFE {
    private final String name;

    public RepositoryDataFE(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
