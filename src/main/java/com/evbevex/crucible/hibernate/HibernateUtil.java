/*
 * setUp builds the session factory from a DatabaseConfig and has to run before currentSession,
 * which throws until it does. Each thread then opens its own session on first use and reuses it
 * until it is closed; closeSession rolls back any open transaction and drops the session. The
 * read-only flag affects only sessions opened after it changes. destroy closes the factory but
 * keeps cfg.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * The running Hibernate session factory, and the session of each thread.
 */
public class HibernateUtil {
    /**
     * These fields are volatile because they are read without a lock; cfg keeps the last
     * successful configuration even after destroy.
     */
    private static volatile Configuration cfg;
    private static volatile SessionFactory sessionFactory;
    private static volatile boolean readOnly;
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    /**
     * Synchronized together with destroy, so building and closing the factory never interleave.
     */
    public static synchronized void setUp(DatabaseConfig dbConfig) {
        Configuration config = Config.getConfig(dbConfig, "fecru");
        // the driver's own parameters reach it as hibernate.connection.* properties
        for (Map.Entry<Object, Object> param : dbConfig.getDriverProperties().entrySet()) {
            // For example, parameters "ssl=true" become hibernate.connection.ssl=true, and the
            // credentials become hibernate.connection.user and hibernate.connection.password.
            config.setProperty("hibernate.connection." + param.getKey(), param.getValue().toString());
        }
        // One interceptor instance serves every session this factory opens.
        config.setInterceptor(new ReviewItemIndexListener());
        sessionFactory = config.buildSessionFactory(
                new StandardServiceRegistryBuilder().applySettings(config.getProperties()).build());
        // cfg and readOnly change only after the factory is built, so a failed build leaves the
        // previous configuration in place.
        cfg = config;
        readOnly = false;
        Logs.APP_LOG.info("Hibernate started on " + dbConfig.getJdbcURL());
    }

    public static Configuration getCfg() {
        return cfg;
    }

    public static Session currentSession() {
        Session session = SESSION.get();
        // A session that was closed elsewhere is replaced by a new one rather than returned.
        if (session == null || !session.isOpen()) {
            if (sessionFactory == null) {
                throw new IllegalStateException("The database is not started");
            }
            session = sessionFactory.openSession();
            // Read-only is applied only when a session opens, so makeReadOnly does not touch
            // sessions already open; with MANUAL flush, changes are never flushed automatically.
            if (readOnly) {
                session.setDefaultReadOnly(true);
                session.setFlushMode(FlushMode.MANUAL);
            }
            SESSION.set(session);
        }
        return session;
    }

    public static void closeSession() {
        Session session = SESSION.get();
        // The session is removed first, so even if rollback or close throws, the next
        // currentSession on this thread opens a new session.
        SESSION.remove();
        if (session != null && session.isOpen()) {
            Transaction tx = session.getTransaction();
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            session.close();
        }
    }

    public static void ensureTransaction() {
        // Opens a session for this thread if it has none.
        Transaction tx = currentSession().getTransaction();
        if (!tx.isActive()) {
            tx.begin();
        }
    }

    public static void commitTransaction() {
        // SESSION.get is read directly, so this never opens a session just to commit; with no
        // session or no active transaction it does nothing.
        Session session = SESSION.get();
        if (session != null && session.getTransaction().isActive()) {
            session.getTransaction().commit();
        }
    }

    public static void makeReadOnly() {
        readOnly = true;
    }

    public static void makeWritable() {
        readOnly = false;
    }

    /**
     * Once the factory is null, currentSession throws until the next setUp; sessions already held
     * in threads' ThreadLocals are not removed.
     */
    public static synchronized void destroy() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> typedList(Criteria criteria) {
        // The cast is unchecked: the element type is not verified, so a wrong T fails only where
        // an element is used.
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> typedList(Query query) {
        return query.list();
    }

    /**
     * Hands the query's results to the function one by one, closing the iterator afterwards.
     */
    @SuppressWarnings("unchecked")
    public static <T> void withIterator(Query query, Function<Iterator<T>, Void> function) {
        Iterator<T> it = query.iterate();
        try {
            function.apply(it);
        } finally {
            // Hibernate.close releases the iterator's cursor even when the function throws.
            Hibernate.close(it);
        }
    }
}
