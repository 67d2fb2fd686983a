package com.atlassian.fisheye.event;

/**
 * A new changeset of a repository was scanned.
 */
public interface CommitEvent {
    String getRepositoryName();

    /**
     * The changeset's id, as the repository cache lists it.
     */
    String getChangeSetId();
}
