/*
 * Records a change to a comment's resolution, holding the resolution before and after the change.
 * The review type passed to ReviewCommentEventImpl is fixed to REVIEW, so this event is never
 * built for snippets. Unlike the created and updated events, no method here is annotated with
 * @EventName.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.evbevex.crucible.model.Review;

import javax.annotation.Nullable;

/**
 * Sent when the resolution of a review comment changes.
 */
public class CommentResolutionChangedEventImpl extends ReviewCommentEventImpl implements CommentResolutionChangedEvent {
    public static final Review.ReviewType REVIEW_TYPE = Review.ReviewType.REVIEW;
    /**
     * Null when the comment had no resolution before this change.
     */
    @Nullable
    private final CommentResolutionData oldResolution;
    private final CommentResolutionData newResolution;

    public CommentResolutionChangedEventImpl(PermId<ReviewData> reviewPermId,
                                             UserData actioner,
                                             PermId<CommentData> commentPermId,
                                             @Nullable CommentResolutionData oldResolution,
                                             CommentResolutionData newResolution) {
        // The caller cannot choose the type; every instance reports REVIEW_TYPE.
        super(reviewPermId, actioner, commentPermId, REVIEW_TYPE);
        this.oldResolution = oldResolution;
        this.newResolution = newResolution;
    }

    @Nullable
    public CommentResolutionData getOldResolution() {
        return oldResolution;
    }

    public CommentResolutionData getNewResolution() {
        return newResolution;
    }
}
