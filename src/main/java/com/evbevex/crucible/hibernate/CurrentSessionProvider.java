package com.evbevex.crucible.hibernate;

import org.hibernate.Session;
import org.springframework.stereotype.Component;

/**
 * Hands the DAOs and managers the Hibernate session of the current thread.
 */
@Component("currentSessionProvider")
public class CurrentSessionProvider {
    /**
     * Asks on every call, so callers get the session of the calling thread at that moment.
     */
    public Session currentSession() {
        return HibernateUtil.currentSession();
    }
}
