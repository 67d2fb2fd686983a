/*
 * Links one comment to a whole review item, rather than to lines, and keeps the two sides pointing
 * at each other.
 */
package com.evbevex.crucible.model;

/**
 * Places a comment on a review item as a whole.
 */
public class FRXComment {
    private Integer id;
    private FileRevisionExtraInfo frx;
    private Comment comment;

    FRXComment() {
    }

    public FRXComment(FileRevisionExtraInfo frx, Comment comment) {
        this.frx = frx;
        this.comment = comment;
        // Sets the comment's back link so the comment can reach this link. A null comment makes
        // this throw NullPointerException.
        comment.setFrxComment(this);
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    void setFrx(FileRevisionExtraInfo frx) {
        this.frx = frx;
    }

    public Comment getComment() {
        return comment;
    }

    void setComment(Comment comment) {
        this.comment = comment;
    }
}
