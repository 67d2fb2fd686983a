/*
 * Base of the comment events: it holds the review, the comment and the user who acted, all final
 * and set once by the constructor. Subclasses supply the kind of event and may read the review's
 * type through the protected field. This class does not check any argument, so each getter returns
 * exactly what the subclass passed in.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.evbevex.crucible.model.Review;

/**
 * An event about a comment of a review: which review and comment, and who acted.
 */
public abstract class ReviewCommentEventImpl implements ReviewCommentEvent {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;
    private final PermId<CommentData> commentId;
    /**
     * Available to subclasses only; this class has no getter for it.
     */
    protected final Review.ReviewType type;

    protected ReviewCommentEventImpl(PermId<ReviewData> reviewId, UserData actioner, PermId<CommentData> commentId,
                                     Review.ReviewType type) {
        this.reviewId = reviewId;
        this.actioner = actioner;
        this.commentId = commentId;
        this.type = type;
    }

    @Override
    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    @Override
    public UserData getActioner() {
        return actioner;
    }

    @Override
    public PermId<CommentData> getCommentId() {
        return commentId;
    }
}
