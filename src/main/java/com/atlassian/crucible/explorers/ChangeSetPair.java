/*
 * An immutable pair of a repository name and a changeset id. Instances come only from newInstance,
 * because the constructor is private.
 */
package com.atlassian.crucible.explorers;

/**
 * A changeset named by its repository and id.
 */
public class ChangeSetPair {
    private final String repository;
    private final String csid;

    private ChangeSetPair(String repository, String csid) {
        this.repository = repository;
        this.csid = csid;
    }

    /**
     * Nothing is checked: null or unknown names are stored as given.
     */
    public static ChangeSetPair newInstance(String repository, String csid) {
        return new ChangeSetPair(repository, csid);
    }

    public String getRepository() {
        return repository;
    }

    public String getCsid() {
        return csid;
    }
}
