package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;

/**
 * Creates, publishes, resolves and deletes comments, announcing each change as an event and in the review's log.
 */
public interface CommentManager {
    Comment getById(Integer id);

    ReviewDiscussionBrowser comments(Review review);

    /** A new (saved) comment of the user in the review, not yet placed. */
    Comment createComment(String message, Review review, FecruUser user);

    void announceCommentCreation(Comment comment);

    /**
     * The old message, draft flag and resolution let the change be told against what was there
     * before.
     */
    void announceCommentUpdate(Comment comment, String oldMessage, boolean wasDraft,
                               CommentResolutionStatus oldResolutionStatus);

    /** Sets the resolution of a comment, by the named user. */
    void resolveComment(Integer commentId, String username, CommentResolutionStatus status);

    /** Posts a draft comment. */
    void publishCommentAndAnnounce(Comment comment);

    /** Posts all the user's draft comments of the review. */
    void publishDraftCommentsAndAnnounce(Review review, FecruUser user);

    void deleteComment(Comment comment);

    /**
     * @return how many of the review's comments (replies included) are posted, or also drafts, not deleted
     */
    int getReviewCommentCount(Review review, FecruUser user, boolean draftsOnly, boolean defectsOnly,
                              Long from, Long to);
}
