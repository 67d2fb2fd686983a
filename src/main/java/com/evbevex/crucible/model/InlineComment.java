package com.evbevex.crucible.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Places a comment on lines of a review item; its details say which lines of which of the item's revisions.
 */
public class InlineComment {
    /**
     * Links a comment to an item. Each detail names one revision of that item and the lines on it.
     */
    private Integer id;
    private FileRevisionExtraInfo frx;
    private Comment comment;
    private Set<InlineCommentRevisionDetail> details = new HashSet<InlineCommentRevisionDetail>();

    InlineComment() {
    }

    public InlineComment(FileRevisionExtraInfo frx, Comment comment) {
        this.frx = frx;
        this.comment = comment;
        // Links the comment back to this placement, so either side can reach the other.
        comment.setInlineComment(this);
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

    public Set<InlineCommentRevisionDetail> getDetails() {
        return details;
    }

    void setDetails(Set<InlineCommentRevisionDetail> details) {
        this.details = details;
    }

    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isDraft() {
        return comment.isDraft();
    }

    /** The line range on the revision the item's last revision is compared with, null for none. */
    public InlineCommentRevisionDetail getFromDetail() {
        return getDetail(frx.getFromFRXRevision());
    }

    /** The line range on the item's last revision, null for none. */
    public InlineCommentRevisionDetail getToDetail() {
        return getDetail(frx.getFileFRXRevision());
    }

    private InlineCommentRevisionDetail getDetail(FRXRevision revision) {
        for (InlineCommentRevisionDetail d : getDetails()) {
            // Compares revisions by identity, not equals. A null revision, as when the item has
            // too few revisions, yields null.
            if (revision != null && d.getFrxRevision() == revision) {
                return d;
            }
        }
        return null;
    }
}
