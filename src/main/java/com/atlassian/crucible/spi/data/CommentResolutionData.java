/*
 * Immutable record of one resolution: the fields are final and set only by the constructor, so
 * recording a different status or user means creating a new instance.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;

/**
 * A resolution of a comment: its status, who set it and when.
 */
public class CommentResolutionData {
    private final CommentResolutionStatus status;
    private final UserData user;
    private final Date createDate;

    public CommentResolutionData(CommentResolutionStatus status, UserData user, Date createDate) {
        this.status = status;
        this.user = user;
        this.createDate = createDate;
    }

    public CommentResolutionStatus getStatus() {
        return status;
    }

    public UserData getUser() {
        return user;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
