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

    private static void log(Review review, FecruUser user, LogAction action) {
        HibernateUtil.currentSession().save(new LogItem(review.getId(), user, action.getKey(), null, null));
    }
}
