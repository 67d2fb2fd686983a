/*
 * What a listener hears of a workflow move: the review, the states before and after, the action
 * name and the user who acted.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * A review moved along its workflow.
 */
public interface ReviewStateChangedEvent {
    PermId<ReviewData> getReviewId();

    ReviewData.State getOldState();

    ReviewData.State getNewState();

    String getAction();

    UserData getActioner();
}
