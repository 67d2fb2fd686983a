/*
 * Records one grant of repository access to a group, naming both the repository and the group as
 * plain strings. The class has only getters, so a grant stays as it was built.
 */
package com.evbevex.crucible.model;

/**
 * Grants a group access to a repository.
 */
public class RepositoryGroupPermission {
    private Integer id;
    private String repositoryName;
    private String groupName;

    RepositoryGroupPermission() {
    }

    public RepositoryGroupPermission(String repositoryName, String groupName) {
        this.repositoryName = repositoryName;
        this.groupName = groupName;
    }

    public Integer getId() {
        return id;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getGroupName() {
        return groupName;
    }
}
