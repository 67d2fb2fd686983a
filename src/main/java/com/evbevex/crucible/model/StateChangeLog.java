/*
 * Records one state change of a review: the user, and the old and new states as plain names. The
 * time is kept as epoch milliseconds in a Long rather than as a Date. The public constructor and
 * getTimeStamp convert between Date and that number, while the package-private getTimeStampTime
 * and setTimeStampTime read and write the raw Long.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

import java.util.Date;

/**
 * A change of a review's state: who moved it from which state to which, and when.
 */
public class StateChangeLog {
    private Integer id;
    private Review review;
    private FecruUser user;
    private String oldState;
    private String newState;
    /**
     * Null after the no-argument constructor until setTimeStampTime fills it.
     */
    private Long timeStamp;

    StateChangeLog() {
    }

    public StateChangeLog(Review review, FecruUser user, String oldState, String newState, Date timeStamp) {
        this.review = review;
        this.user = user;
        this.oldState = oldState;
        this.newState = newState;
        // Only the millisecond value is kept, so later changes to the caller's Date do not reach
        // this log; a null Date throws NullPointerException.
        this.timeStamp = timeStamp.getTime();
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    void setReview(Review review) {
        this.review = review;
    }

    public FecruUser getUser() {
        return user;
    }

    void setUser(FecruUser user) {
        this.user = user;
    }

    public String getOldState() {
        return oldState;
    }

    void setOldState(String oldState) {
        this.oldState = oldState;
    }

    public String getNewState() {
        return newState;
    }

    void setNewState(String newState) {
        this.newState = newState;
    }

    public Date getTimeStamp() {
        // Builds a fresh Date on each call, so callers cannot alter the stored time through it; a
        // null timeStamp fails on unboxing.
        return new Date(timeStamp);
    }

    Long getTimeStampTime() {
        return timeStamp;
    }

    void setTimeStampTime(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
