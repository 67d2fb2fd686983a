package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The general or the versioned comments of a detailed review.
 */
public class Comments {
    /**
     * Public and mutable. The list is kept as passed, so changes the caller makes to it show here.
     */
    public List<? extends CommentData> comments;

    public Comments(List<? extends CommentData> comments) {
        this.comments = comments;
    }

    public Comments(List<? extends CommentData> comments, boolean versioned) {
        this(comments);
    }
}
