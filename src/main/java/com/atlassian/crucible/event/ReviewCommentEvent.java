package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * What a listener hears of an event about a review comment.
 */
public interface ReviewCommentEvent {
    /**
     * Identifies the review and comment by permanent id, not by entity.
     */
    PermId<ReviewData> getReviewId();

    UserData getActioner();

    PermId<CommentData> getCommentId();
}
