package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

import java.util.Date;

/**
 * An entry of a review's activity: who did which action, on what, and when.
 */
public abstract class AbstractLogItem {
    private Integer id;
    private Integer reviewId;
    private FecruUser user;
    private String action;
    private Integer entityId;
    private String description;
    private Long createDateTime;

    /**
     * Leaves createDateTime null, so getCreateDate throws on an object built this way until it is
     * filled.
     */
    AbstractLogItem() {
    }

    AbstractLogItem(Integer reviewId, FecruUser user, String action, Integer entityId, String description) {
        this.reviewId = reviewId;
        this.user = user;
        this.action = action;
        this.entityId = entityId;
        this.description = description;
        // Stamped in epoch milliseconds when the item is made, not when it is saved.
        this.createDateTime = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public FecruUser getUser() {
        return user;
    }

    /**
     * The key of the action (see LogAction).
     */
    public String getAction() {
        return action;
    }

    /**
     * The id of the object acted on (such as the user added), or null.
     */
    public Integer getEntityId() {
        return entityId;
    }

    public String getDescription() {
        return description;
    }

    public Long getCreateDateTime() {
        return createDateTime;
    }

    public Date getCreateDate() {
        // A new Date on each call, so callers cannot change the stored time.
        return new Date(createDateTime);
    }
}
