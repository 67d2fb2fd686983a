/*
 * Carries the review, the user who acted and the revisions added. The caller builds the event,
 * then calls addAddedRevisions one or more times; each call converts its revisions through
 * SPIUtils right away and appends them in iteration order, keeping duplicates. getAddedRevisions
 * returns the live list, so any later add is seen by every holder of that list.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.evbevex.crucible.model.FRXRevision;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent when revisions were added to (or removed from) the items of a review.
 */
public class ReviewItemRevisionDataChangedEventImpl {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;
    private final SPIUtils spiUtils;
    private final List<ReviewItemRevisionData> addedRevisions = new ArrayList<ReviewItemRevisionData>();

    public ReviewItemRevisionDataChangedEventImpl(PermId<ReviewData> reviewId, UserData actioner, SPIUtils spiUtils) {
        this.reviewId = reviewId;
        this.actioner = actioner;
        this.spiUtils = spiUtils;
    }

    /**
     * An empty iterable adds nothing; the SPIUtils instance passed to the constructor must not be
     * null once there is a revision to convert.
     */
    public void addAddedRevisions(Iterable<FRXRevision> revisions) {
        for (FRXRevision revision : revisions) {
            addedRevisions.add(spiUtils.createRevisionData(revision));
        }
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getActioner() {
        return actioner;
    }

    public List<ReviewItemRevisionData> getAddedRevisions() {
        return addedRevisions;
    }
}
