package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;

/**
 * Makes the activity log items of changes to a review's items.
 */
public class LogItemBuilder {
    /** An item (file) was added; the description is its path. */
    public static LogItem buildReviewFrxAdded(Review review, FecruUser user, FileRevisionExtraInfo frx) {
        // The item's id is the log item's subject. An item with no file revision is logged with no
        // description.
        return new LogItem(review.getId(), user, LogAction.REVIEW_FRX_ADDED.getKey(), frx.getId(),
                frx.getFileRevision() == null ? null : frx.getFileRevision().getPath());
    }

    /** A revision was added to an item; the description is its path and revision. */
    public static LogItem buildReviewRevisionAdded(Review review, FecruUser user, FRXRevision frxRevision) {
        // The description is the path, a space, then the revision, e.g. "src/A.java 42".
        return new LogItem(review.getId(), user, LogAction.REVIEW_REVISION_ADDED.getKey(), frxRevision.getId(),
                frxRevision.getRevision().getPath() + " " + frxRevision.getRevision().getRevision());
    }
}
