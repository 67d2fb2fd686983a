/*
 * Describes the creation of a review or snippet comment, keeping whether it is still a draft and
 * any resolution status it was created with. The constructor passes the review and comment
 * identifiers, the actioner and the review type to ReviewCommentEventImpl. The getters and the
 * @EventName method derive their answers from the two stored fields plus the inherited type.
 */
package com.atlassian.crucible.event;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.evbevex.crucible.model.Review;

import javax.annotation.Nullable;

/**
 * Sent when a comment is created.
 * Draft comments get no analytics event name.
 */
public class CommentCreatedEventImpl extends ReviewCommentEventImpl implements CommentCreatedEvent {
    private final boolean isDraft;
    /**
     * Null when the comment was created without a resolution status; isNeedsResolution reports
     * exactly whether this is set.
     */
    @Nullable
    private final CommentResolutionStatus resolutionStatus;

    public CommentCreatedEventImpl(PermId<ReviewData> reviewPermId,
                                   UserData actioner,
                                   PermId<CommentData> commentPermId,
                                   boolean isDraft,
                                   Review.ReviewType type,
                                   @Nullable CommentResolutionStatus resolutionStatus) {
        super(reviewPermId, actioner, commentPermId, type);
        this.isDraft = isDraft;
        this.resolutionStatus = resolutionStatus;
    }

    @EventName
    public String calculateEventName() {
        // Drafts, and any type other than SNIPPET or REVIEW, fall through to null, so only
        // published comments get a name.
        if (!isDraft) {
            if (Review.ReviewType.SNIPPET.equals(type)) {
                return "cru.snippet.comment.created";
            } else if (Review.ReviewType.REVIEW.equals(type)) {
                return "cru.review.comment.created";
            }
        }
        return null;
    }

    public boolean isNeedsResolution() {
        return resolutionStatus != null;
    }

    public boolean isDraft() {
        return isDraft;
    }

    @Nullable
    public CommentResolutionStatus getResolutionStatus() {
        return resolutionStatus;
    }
}
