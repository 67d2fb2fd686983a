package com.evbevex.crucible.model;

/**
 * Is shown each comment of a review; it proceeds into the comment's replies by calling
 * {@link CommentVisitorContext#proceed()}.
 */
public interface CommentVisitor {
    /**
     * Replies are skipped unless the visitor calls proceed.
     */
    void visit(CommentVisitorContext ctx);
}
