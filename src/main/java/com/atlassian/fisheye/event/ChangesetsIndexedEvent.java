/*
 * Carries the name of a repository whose scan indexed new changesets; CommitEventPublisher hears
 * it and publishes a CommitEvent per new changeset.
 */
package com.atlassian.fisheye.event;

/**
 * New changesets of a repository were indexed.
 */
public class ChangesetsIndexedEvent implements RepositoryUpdatedEvent {
    private final String repositoryName;

    public ChangesetsIndexedEvent(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
