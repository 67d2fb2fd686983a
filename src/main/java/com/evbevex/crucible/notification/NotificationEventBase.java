package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Review;

import java.util.Date;

/**
 * Something that happened and is to be told to users (the notification store); each kind is a subclass. Its
 * recipients are the Notification rows that name it.
 */
public abstract class NotificationEventBase {
    private Integer id;
    private Review review;
    private FecruUser user;
    private Long createDateTime;

    protected NotificationEventBase() {
    }

    protected NotificationEventBase(FecruUser user, Review review) {
        this.user = user;
        this.review = review;
        // Creation time in epoch milliseconds, set only here. The no-argument constructor leaves
        // it null, and getCreateDate then throws on unboxing.
        this.createDateTime = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    /**
     * The review it happened in, or null.
     */
    public Review getReview() {
        return review;
    }

    /**
     * The user who did it.
     */
    public FecruUser getUser() {
        return user;
    }

    public Date getCreateDate() {
        // A new Date on each call, so callers cannot change the stored time.
        return new Date(createDateTime);
    }
}
