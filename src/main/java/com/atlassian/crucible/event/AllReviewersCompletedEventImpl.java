/*
 * Carries the review and the user whose completion finished it. Both are final, set once by the
 * constructor and returned unchanged.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when the last active reviewer of a review completes.
 */
public class AllReviewersCompletedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;

    public AllReviewersCompletedEventImpl(PermId<ReviewData> reviewId, UserData actioner) {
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
