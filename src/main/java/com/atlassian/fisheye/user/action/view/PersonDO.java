package com.atlassian.fisheye.user.action.view;

import com.atlassian.fecru.user.FecruUser;

/**
 * A person of a people list: a user, or a committer (with the user it maps to, if any), and their commits.
 */
public class PersonDO {
    private final String name;
    private final String displayName;
    private final FecruUser user;
    /**
     * Zero unless setCommits is called.
     */
    private int commits;

    /**
     * user is null for a committer that maps to no user; name and displayName may then be equal.
     */
    public PersonDO(String name, String displayName, FecruUser user) {
        this.name = name;
        this.displayName = displayName;
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FecruUser getUser() {
        return user;
    }

    public int getCommits() {
        return commits;
    }

    public void setCommits(int commits) {
        this.commits = commits;
    }
}
