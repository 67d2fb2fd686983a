package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.model.Comment;

/**
 * A condition on the comments of a discussion.
 */
public interface DiscussionClause {
    /**
     * True keeps the comment; a comment is kept only when every clause holds.
     */
    boolean matches(Comment comment);
}
