package com.evbevex.crucible.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The Hibernate session of the current thread.
 */
public class HibernateUtil {
    private static SessionFactory sessionFactory;
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    static void setSessionFactory(SessionFactory factory) {
        sessionFactory = factory;
    }

    public static Session currentSession() {
        Session s = SESSION.get();
        if (s == null || !s.isOpen()) {
            s = sessionFactory.openSession();
            SESSION.set(s);
        }
        return s;
    }
}
