package com.atlassian.crucible.event;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when a review's details change, with the review as it was before.
 */
public class ReviewUpdatedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;
    private final ReviewData oldReviewData;

    public ReviewUpdatedEventImpl(PermId<ReviewData> reviewId, UserData actioner, ReviewData oldReviewData) {
        this.reviewId = reviewId;
        this.actioner = actioner;
        this.oldReviewData = oldReviewData;
    }

    @EventName
    public String calculateEventName() {
        return "cru.review.updated";
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getActioner() {
        return actioner;
    }

    public ReviewData getOldReviewData() {
        return oldReviewData;
    }
}
