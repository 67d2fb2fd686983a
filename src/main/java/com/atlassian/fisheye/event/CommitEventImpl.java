/*
 * An immutable CommitEvent holding the repository name and changeset id it was built with;
 * CommitEventPublisher creates one per newly seen changeset.
 */
package com.atlassian.fisheye.event;

/**
 * A new changeset of a repository.
 */
public class CommitEventImpl implements CommitEvent {
    private final String repositoryName;
    private final String changeSetId;

    public CommitEventImpl(String repositoryName, String changeSetId) {
        this.repositoryName = repositoryName;
        this.changeSetId = changeSetId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    @Override
    public String toString() {
        // Reads as CommitEvent[repo:abc123] for repository repo and changeset abc123.
        return "CommitEvent[" + repositoryName + ":" + changeSetId + "]";
    }
}
