/*
 * Loads a ReviewParticipant by id from the Hibernate session bound to the current thread, so it
 * must run where such a session is open.
 */
package com.atlassian.fecru.review;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.ReviewParticipant;

/**
 * Finds the participants of reviews.
 */
public class ParticipantDAO {
    public ReviewParticipant getById(Integer id) {
        return (ReviewParticipant) HibernateUtil.currentSession().get(ReviewParticipant.class, id);
    }
}
