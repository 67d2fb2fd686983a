package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.Review;

/**
 * Marks comments read, unread or to be left unread for a user.
 */
public class UnreadManager {
    public void markAsRead(FecruUser user, Comment comment) {
        comment.setReadStatus(user, CommentReadStatus.Status.READ);
    }

    public void markAsLeaveUnread(FecruUser user, Comment comment) {
        comment.setReadStatus(user, CommentReadStatus.Status.LEAVE_UNREAD);
    }

    /** Marks the review's general comments and their replies read. */
    public void markReviewCommentsAsRead(FecruUser user, Review review) {
        for (Comment c : review.getComments()) {
            markThreadAsRead(user, c);
        }
    }

    /** Marks the comments on the item and their replies read. */
    public void markFRXCommentsAsRead(FecruUser user, FileRevisionExtraInfo frx) {
        // Both kinds of comment on the item are covered: those on the item as a whole and the
        // inline ones.
        for (FRXComment c : frx.getFrxComments()) {
            markThreadAsRead(user, c.getComment());
        }
        for (InlineComment c : frx.getInlineComments()) {
            markThreadAsRead(user, c.getComment());
        }
    }

    /**
     * Deleted and draft comments are not marked, but their replies are still visited. A posted
     * reply under a deleted comment is therefore marked read. The recursion is as deep as the
     * reply chain.
     */
    private void markThreadAsRead(FecruUser user, Comment comment) {
        if (!comment.isDeleted() && !comment.isDraft()) {
            markAsRead(user, comment);
        }
        for (Comment reply : comment.getComments()) {
            markThreadAsRead(user, reply);
        }
    }
}
