package com.atlassian.fisheye.event;

/**
 * A scan brought new changesets into a repository's cache.
 */
public interface RepositoryUpdatedEvent {
    /**
     * The name listeners use to find the repository and its cache.
     */
    String getRepositoryName();
}
