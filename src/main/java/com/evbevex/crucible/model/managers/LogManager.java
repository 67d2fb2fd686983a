/*
 * Records review activity as log items saved in the current Hibernate session. Each public method
 * picks a LogAction, plus an optional description, and hands it to the private four-argument log.
 * That method builds a LogItem from the review id, the acting user, the action key, a null fourth
 * argument and the description. Nothing is flushed here, so the item becomes part of the caller's
 * session work.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;

/**
 * Writes review activity to the log.
 */
public class LogManager {
    public static void logReviewCompleted(Review review, FecruUser user) {
        log(review, user, LogAction.REVIEW_COMPLETED);
    }

    public static void logReviewUncompleted(Review review, FecruUser user) {
        log(review, user, LogAction.REVIEW_UNCOMPLETED);
    }

    /** Logs a changed detail as "NAME: OLD -> NEW". */
    public static void logReviewPropertyChanged(ReviewMutableProperties property, Review review, FecruUser user,
                                                String oldValue, String newValue) {
        // A null old or new value prints as empty text. For example, TITLE changed from null to
        // "Fix" logs "Title:  -> Fix".
        log(review, user, LogAction.REVIEW_PROPERTY_CHANGED, property.getDisplayName() + ": "
                + (oldValue == null ? "" : oldValue) + " -> " + (newValue == null ? "" : newValue));
    }

    public static void logReviewReviewerAdd(Review review, FecruUser user, FecruUser reviewer, boolean midReview) {
        // midReview selects the separate MID_REVIEW action. The description is the added
        // reviewer's username, not that of the user doing the adding.
        log(review, user, midReview ? LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW : LogAction.REVIEW_REVIEWER_ADDED,
                reviewer.getUsername());
    }

    public static void logReviewReviewerRemove(Review review, FecruUser user, FecruUser reviewer, boolean midReview) {
        log(review, user, midReview ? LogAction.REVIEW_REVIEWER_REMOVED_MID_REVIEW : LogAction.REVIEW_REVIEWER_REMOVED,
                reviewer.getUsername());
    }

    public static void logReviewInvitation(Review review, FecruUser user, String address) {
        log(review, user, LogAction.REVIEW_INVITATION, address);
    }

    public static void logReviewInvitationCancelled(Review review, FecruUser user, String address) {
        log(review, user, LogAction.REVIEW_INVITATION_CANCELLED, address);
    }

    public static void logReviewReviewerInviteError(Review review, FecruUser user, String message) {
        log(review, user, LogAction.REVIEW_INVITATION_ERROR, message);
    }

    private static void log(Review review, FecruUser user, LogAction action) {
        // Actions with no detail store a null description.
        log(review, user, action, null);
    }

    private static void log(Review review, FecruUser user, LogAction action, String description) {
        // The fourth LogItem argument stays null here; DefaultCommentManager fills that slot with
        // a comment id.
        HibernateUtil.currentSession().save(new LogItem(review.getId(), user, action.getKey(), null, description));
    }
}
