package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.model.Comment;

/**
 * Is shown each comment a {@link ReviewDiscussionBrowser} visits.
 */
public interface CommentOperator {
    /**
     * Called once for each selected comment, in comment id order.
     */
    void operate(Comment comment);
}
