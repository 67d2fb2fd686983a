/*
 * Carries the review, the user who changed it and its details from before the change, all final.
 * Its analytics name is the same fixed string for every update, so the name does not tell which
 * detail changed.
 */
package com.atlassian.crucible.event;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when a review's details (such as its JIRA issue) change: who changed them and the details before.
 */
public class ReviewUpdatedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final UserData updater;
    private final ReviewData oldReviewData;

    public ReviewUpdatedEventImpl(PermId<ReviewData> reviewId, UserData updater, ReviewData oldReviewData) {
        this.reviewId = reviewId;
        this.updater = updater;
        this.oldReviewData = oldReviewData;
    }

    @EventName
    public String calculateEventName() {
        return "cru.review.updated";
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getUpdater() {
        return updater;
    }

    /**
     * The details before the change; listeners compare them with the review's current data to see
     * what changed.
     */
    public ReviewData getOldReviewData() {
        return oldReviewData;
    }
}
