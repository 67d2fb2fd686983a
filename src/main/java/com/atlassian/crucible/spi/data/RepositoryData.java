package com.atlassian.crucible.spi.data;

/**
 * A repository as Crucible's remote API describes it.
 */
public class RepositoryData {
    private final String name;

    public RepositoryData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
