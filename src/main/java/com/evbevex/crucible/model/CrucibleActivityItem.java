package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * An entry of the activity stream that Crucible shows beside the repositories' commits.
 */
public class CrucibleActivityItem extends AbstractLogItem {
    CrucibleActivityItem() {
    }

    /**
     * The superclass constructor sets createDateTime to the current time.
     */
    public CrucibleActivityItem(Integer reviewId, FecruUser user, String action, Integer entityId, String description) {
        super(reviewId, user, action, entityId, description);
    }
}
