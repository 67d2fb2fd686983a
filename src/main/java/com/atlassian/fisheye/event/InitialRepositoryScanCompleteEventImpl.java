/*
 * Holds the repository name and the id of the last changeset its first scan reached, both fixed at
 * construction; unlike the other events here it implements no interface.
 */
package com.atlassian.fisheye.event;

/**
 * The first scan of a repository reached its last changeset.
 */
public class InitialRepositoryScanCompleteEventImpl {
    private final String repositoryName;
    private final String lastChangesetId;

    public InitialRepositoryScanCompleteEventImpl(String repositoryName, String lastChangesetId) {
        this.repositoryName = repositoryName;
        this.lastChangesetId = lastChangesetId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getLastChangesetId() {
        return lastChangesetId;
    }
}
