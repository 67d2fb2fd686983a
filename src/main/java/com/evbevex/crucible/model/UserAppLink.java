package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * Links a user to an application link (such as a JIRA server) the user has authorised.
 */
public class UserAppLink {
    private Integer id;
    private FecruUser user;
    private String applicationId;

    UserAppLink() {
    }

    /**
     * There are no setters; the id is left null, and nothing in this class sets it.
     */
    public UserAppLink(FecruUser user, String applicationId) {
        this.user = user;
        this.applicationId = applicationId;
    }

    public Integer getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
