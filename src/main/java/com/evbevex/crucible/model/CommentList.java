package com.evbevex.crucible.model;

import java.util.Set;

/**
 * Something that holds comments: a review (its general comments) or a comment (its replies).
 */
public interface CommentList {
    /** The comments in the order they were added. */
    Set<Comment> getComments();

    void addComment(Comment comment);

    /**
     * In CommonListMixin this also deletes each comment's replies.
     */
    void deleteAllComments();
}
