package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;

/**
 * Creates and deletes the participants of reviews.
 */
public class ParticipantManager {
    /**
     * The user's participant in the review, made (without roles) and added to the review if there is none.
     */
    public static ReviewParticipant getOrCreateParticipant(Review review, FecruUser user) {
        // There is at most one participant per user: an existing one is returned, never a second.
        ReviewParticipant p = review.getParticipant(user);
        if (p == null) {
            p = new ReviewParticipant(review, user);
            // Not saved here; it is only added to the review's participants.
            review.getParticipants().add(p);
        }
        return p;
    }

    public static void deleteParticipant(ReviewParticipant p) {
        // An unsaved participant has no id and no row to delete.
        if (p.getId() != null) {
            HibernateUtil.currentSession().delete(p);
        }
    }
}
