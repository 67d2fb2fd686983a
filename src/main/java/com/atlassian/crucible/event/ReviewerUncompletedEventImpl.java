/*
 * Holds a review's permanent id and one reviewer of it, both set once by the constructor and only
 * read afterwards.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;

/**
 * Sent when a reviewer uncompletes a review.
 */
public class ReviewerUncompletedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final ReviewerData reviewer;

    /**
     * Neither argument is checked, so a null is stored and returned as is.
     */
    public ReviewerUncompletedEventImpl(PermId<ReviewData> reviewId, ReviewerData reviewer) {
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
