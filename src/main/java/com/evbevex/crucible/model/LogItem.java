package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * An entry of a review's activity log.
 */
public class LogItem extends AbstractLogItem {
    LogItem() {
    }

    public LogItem(Integer reviewId, FecruUser user, String action, Integer entityId, String description) {
        // Every field is passed to AbstractLogItem; this class adds none.
        super(reviewId, user, action, entityId, description);
    }
}
