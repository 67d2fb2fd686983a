package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when a review's reminder date has come: its incomplete reviewers are to be reminded.
 */
public class ReviewReminderEvent {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;

    /**
     * @param actioner who asked for the reminder, null when the reminder date sends it
     */
    public ReviewReminderEvent(PermId<ReviewData> reviewId, UserData actioner) {
        this.reviewId = reviewId;
        this.actioner = actioner;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getActioner() {
        // Null when the reminder date sent the event, so listeners must allow for it.
        return actioner;
    }
}
