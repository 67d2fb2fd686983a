/*
 * Reads review state changes from the current Hibernate session: all changes of one review ordered
 * by time, or one change by its id.
 */
package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.StateChangeLogManager;

import java.util.List;

/**
 * The state changes of the product database.
 */
public class DefaultStateChangeLogManager implements StateChangeLogManager {
    @Override
    public List<StateChangeLog> getStateChanges(Integer reviewId, boolean reversed) {
        // The id breaks ties between changes with the same timestamp, and reversed flips both
        // keys, so a newest-first list keeps equal-time changes in descending id order.
        return HibernateUtil.typedList(HibernateUtil.currentSession()
                .createQuery("from StateChangeLog s where s.review.id = :id order by s.timeStampTime "
                        + (reversed ? "desc" : "asc") + ", s.id " + (reversed ? "desc" : "asc"))
                .setParameter("id", reviewId));
    }

    @Override
    public StateChangeLog getStateChangeById(Integer id) {
        return (StateChangeLog) HibernateUtil.currentSession().get(StateChangeLog.class, id);
    }
}
