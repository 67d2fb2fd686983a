/*
 * Carries the review and the reviewer who completed it, both final and set once. It holds reviewer
 * data in place of a separate acting user, since the reviewer is the one who acted.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;

/**
 * Sent when a reviewer completes a review that still has active reviewers.
 */
public class ReviewerCompletedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final ReviewerData reviewer;

    public ReviewerCompletedEventImpl(PermId<ReviewData> reviewId, ReviewerData reviewer) {
        this.reviewId = reviewId;
        this.reviewer = reviewer;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public ReviewerData getReviewer() {
        return reviewer;
    }
}
