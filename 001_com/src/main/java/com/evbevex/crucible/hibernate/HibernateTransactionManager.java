package com.evbevex.crucible.hibernate;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * The transactions of @Transactional methods over the thread's Hibernate session of {@link HibernateUtil}: the
 * outermost one begins and commits the session's transaction, inner ones join it. A rollback rolls back and closes
 * the session, so that the next work reads the database afresh.
 */
public class HibernateTransactionManager implements PlatformTransactionManager {
    @Override
    public TransactionStatus getTransaction(TransactionDefinition definition) {
        boolean active = HibernateUtil.currentSession().getTransaction().isActive();
        if (!active) {
            HibernateUtil.ensureTransaction();
        }
        return new SimpleTransactionStatus(!active);
    }

    @Override
    public void commit(TransactionStatus status) {
        if (status.isNewTransaction()) {
            try {
                HibernateUtil.commitTransaction();
            } catch (RuntimeException e) {
                HibernateUtil.closeSession();
                throw e;
            }
        }
    }

    @Override
    public void rollback(TransactionStatus status) {
        HibernateUtil.closeSession();
    }
}
