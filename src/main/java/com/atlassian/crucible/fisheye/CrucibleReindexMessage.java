package com.atlassian.crucible.fisheye;

/**
 * A request, kept until handled, to reindex a repository's links with Crucible (its revisions in reviews).
 */
public class CrucibleReindexMessage {
    private Integer id;
    private String repositoryName;

    /**
     * No constructor sets id, so a new message has a null id.
     */
    CrucibleReindexMessage() {
    }

    public CrucibleReindexMessage(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public Integer getId() {
        return id;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
