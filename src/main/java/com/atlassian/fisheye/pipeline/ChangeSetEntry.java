package com.atlassian.fisheye.pipeline;

/**
 * A changeset handed on to the indexing pipeline: its repository, date and id.
 */
public class ChangeSetEntry {
    private final String repositoryName;
    private final long date;
    private final String csid;
    private final String displayId;

    /**
     * Every value is stored as given; none is checked for null.
     */
    public ChangeSetEntry(String repositoryName, long date, String csid, String displayId) {
        this.repositoryName = repositoryName;
        this.date = date;
        this.csid = csid;
        this.displayId = displayId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getCsid() {
        return csid;
    }
}
