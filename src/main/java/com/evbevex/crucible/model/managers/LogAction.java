/*
 * Ties each review log action to the string key stored with log items. getKey gives that key, and
 * getAction turns a stored key back into its constant.
 */
package com.evbevex.crucible.model.managers;

/**
 * The actions the review activity log records, by the keys stored in it.
 */
public enum LogAction {
    COMMENT_ADDED("comment.added"),
    COMMENT_UPDATED("comment.updated"),
    COMMENT_CHANGED("comment.changed"),
    REVIEW_COMPLETED("review.completed"),
    REVIEW_UNCOMPLETED("review.uncompleted"),
    REVIEW_REVIEWER_ADDED_MID_REVIEW("review.reviewer.added.mid.review"),
    REVIEW_REVIEWER_ADDED("review.reviewer.added"),
    REVIEW_STATE_CHANGED("review.state.changed"),
    REVIEW_FRX_ADDED("review.frx.added"),
    REVIEW_REVISION_ADDED("review.revision.added"),
    REVIEW_REVIEWER_REMOVED("review.reviewer.removed"),
    REVIEW_REVIEWER_REMOVED_MID_REVIEW("review.reviewer.removed.mid.review"),
    REVIEW_PROPERTY_CHANGED("review.property.changed"),
    REVIEW_INVITATION("review.invitation"),
    REVIEW_INVITATION_CANCELLED("review.invitation.cancelled"),
    REVIEW_INVITATION_ERROR("review.invitation.error");

    private final String key;

    LogAction(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the action of that key, or null.
     */
    public static LogAction getAction(String key) {
        // Scans all 16 constants linearly. A null or unknown key yields null, so callers must
        // check the result. Renaming a key makes items stored under the old key resolve to null.
        for (LogAction a : values()) {
            if (a.key.equals(key)) {
                return a;
            }
        }
        return null;
    }
}
