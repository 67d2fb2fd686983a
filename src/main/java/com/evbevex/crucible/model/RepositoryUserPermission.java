/*
 * Records one grant of repository access to a single user, naming the repository as a string and
 * holding the user object. The class has only getters, so a grant stays fixed once made.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * Grants a user access to a repository.
 */
public class RepositoryUserPermission {
    private Integer id;
    private String repositoryName;
    private FecruUser user;

    RepositoryUserPermission() {
    }

    public RepositoryUserPermission(String repositoryName, FecruUser user) {
        this.repositoryName = repositoryName;
        this.user = user;
    }

    public Integer getId() {
        return id;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public FecruUser getUser() {
        return user;
    }
}
