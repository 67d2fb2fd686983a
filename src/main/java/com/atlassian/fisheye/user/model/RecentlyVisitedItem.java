package com.atlassian.fisheye.user.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * Something a user visited lately (a repository, ...), by its id.
 */
public class RecentlyVisitedItem {
    public enum Type {
        REPOSITORY
    }

    private Integer id;
    private FecruUser user;
    private Type type;
    /**
     * Id of the visited thing, held as a string whatever the type.
     */
    private String entityId;

    public Integer getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }
}
