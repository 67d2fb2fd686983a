/*
 * Mutable bean of filter conditions: text conditions for title, project, state and roles, an
 * orRoles flag, two tri-state Booleans and a from/to range held as longs. Null strings and null
 * Booleans can stand for a condition that is not set. The primitives cannot be null, so they
 * default to false and 0 instead.
 */
package com.atlassian.crucible.spi.data;

/**
 * The conditions of a custom review filter; unset ones match every review.
 */
public class CustomFilterData {
    private String title;
    private String project;
    private String state;
    private String author;
    private String creator;
    private String moderator;
    private String reviewer;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean orRoles;
    /**
     * Boxed so that null, meaning no condition, stays distinct from false.
     */
    private Boolean complete;
    private Boolean allReviewersComplete;
    /**
     * A primitive long, so an unset date reads as 0 rather than null; no unit is fixed in this
     * class.
     */
    private long fromDate;
    private long toDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public boolean isOrRoles() {
        return orRoles;
    }

    public void setOrRoles(boolean orRoles) {
        this.orRoles = orRoles;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public Boolean getAllReviewersComplete() {
        return allReviewersComplete;
    }

    public void setAllReviewersComplete(Boolean allReviewersComplete) {
        this.allReviewersComplete = allReviewersComplete;
    }

    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    /**
     * Returns the same boxed field as getComplete, so callers that unbox it must check for null
     * first.
     */
    public Boolean isComplete() {
        return complete;
    }

    /**
     * Same field as getAllReviewersComplete, and may also be null.
     */
    public Boolean isAllReviewersComplete() {
        return allReviewersComplete;
    }
}
