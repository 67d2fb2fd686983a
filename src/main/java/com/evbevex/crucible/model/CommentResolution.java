package com.evbevex.crucible.model;

import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.fecru.user.FecruUser;

import java.util.Date;

/**
 * A change of a comment's resolution: to which status, by whom and when. A comment keeps them in order.
 */
public class CommentResolution {
    private CommentResolutionStatus status;
    private FecruUser fecruUser;
    private Long createdDate;

    CommentResolution() {
    }

    public CommentResolution(CommentResolutionStatus status, FecruUser fecruUser, Date createdDate) {
        this.status = status;
        this.fecruUser = fecruUser;
        // Stored as epoch milliseconds; a null date throws here, so every resolution has a time.
        this.createdDate = createdDate.getTime();
    }

    public CommentResolutionStatus getStatus() {
        return status;
    }

    public FecruUser getFecruUser() {
        return fecruUser;
    }

    public Date getCreatedDate() {
        // A new Date each call keeps the stored time unchangeable.
        return new Date(createdDate);
    }
}
