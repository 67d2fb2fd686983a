/*
 * An immutable record of one workflow move, whose fields are set once by the constructor. Beyond
 * the getters, it names itself for analytics by its new state. StateActionAction publishes it
 * after the commit, passing the action name and the states before and after.
 */
package com.atlassian.crucible.event;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Sent when a review moves along its workflow, by the action taken.
 */
public class ReviewStateChangedEventImpl implements ReviewStateChangedEvent {
    private final PermId<ReviewData> reviewId;
    private final ReviewData.State oldState;
    private final ReviewData.State newState;
    private final String action;
    private final UserData actioner;

    public ReviewStateChangedEventImpl(PermId<ReviewData> reviewId, ReviewData.State oldState,
                                       ReviewData.State newState, String action, UserData actioner) {
        this.reviewId = reviewId;
        this.oldState = oldState;
        this.newState = newState;
        this.action = action;
        this.actioner = actioner;
    }

    /**
     * Marks the method whose result is the event's analytics name.
     */
    @EventName
    public String calculateEventName() {
        // For a new state named REVIEW this gives "cru.review.state.review". Locale.US keeps the
        // lowercasing the same whatever the server's default locale; newState must not be null.
        return "cru.review.state." + newState.name().toLowerCase(java.util.Locale.US);
    }

    @Override
    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    @Override
    public ReviewData.State getOldState() {
        return oldState;
    }

    @Override
    public ReviewData.State getNewState() {
        return newState;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public UserData getActioner() {
        return actioner;
    }
}
