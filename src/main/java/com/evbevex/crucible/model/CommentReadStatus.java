/*
 * Records one user's read state for one comment. Comment keeps a set of these and looks up the
 * entry whose user matches the reader.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * Whether a user has read a comment.
 */
public class CommentReadStatus {
    public enum Status {
        READ, UNREAD, LEAVE_UNREAD
    }

    private Integer id;
    private Comment comment;
    private FecruUser user;
    private Status status;

    CommentReadStatus() {
    }

    public CommentReadStatus(Comment comment, FecruUser user, Status status) {
        this.comment = comment;
        this.user = user;
        this.status = status;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public Comment getComment() {
        return comment;
    }

    void setComment(Comment comment) {
        this.comment = comment;
    }

    public FecruUser getUser() {
        return user;
    }

    void setUser(FecruUser user) {
        this.user = user;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Comment.setReadStatus changes an existing entry through this setter rather than adding a
     * second entry for the same user, so each user has at most one entry per comment.
     */
    public void setStatus(Status status) {
        this.status = status;
    }
}
