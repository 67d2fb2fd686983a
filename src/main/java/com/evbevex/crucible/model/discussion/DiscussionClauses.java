package com.evbevex.crucible.model.discussion;

/**
 * The conditions comments of a discussion are selected by.
 */
public class DiscussionClauses {
    public static DiscussionClause deleted() {
        return comment -> comment.isDeleted();
    }

    public static DiscussionClause draft() {
        return comment -> comment.isDraft();
    }

    /**
     * Example: not(deleted()) keeps every comment not deleted, drafts included.
     */
    public static DiscussionClause not(DiscussionClause clause) {
        return comment -> !clause.matches(comment);
    }
}
