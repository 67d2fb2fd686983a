/*
 * Carries the review and the user whose uncompletion ended the all-completed status. Both values
 * are final, set by the constructor and returned as given.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when a reviewer uncompletes a review whose reviewers had all completed.
 */
public class AllReviewersNoLongerCompletedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;

    public AllReviewersNoLongerCompletedEventImpl(PermId<ReviewData> reviewId, UserData actioner) {
        this.reviewId = reviewId;
        this.actioner = actioner;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getActioner() {
        return actioner;
    }
}
