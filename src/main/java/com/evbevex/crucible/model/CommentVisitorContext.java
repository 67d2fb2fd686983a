package com.evbevex.crucible.model;

/**
 * The comment a {@link CommentVisitor} is shown, and the way on into its replies.
 */
public class CommentVisitorContext {
    private final Comment comment;
    private final CommentVisitor visitor;

    CommentVisitorContext(Comment comment, CommentVisitor visitor) {
        this.comment = comment;
        this.visitor = visitor;
    }

    public Comment getComment() {
        return comment;
    }

    /** Visits the replies of the comment. */
    public void proceed() {
        // Depth first: a reply's own replies are visited inside its visit call, before the next
        // sibling.
        for (Comment reply : comment.getComments()) {
            visitor.visit(new CommentVisitorContext(reply, visitor));
        }
    }
}
