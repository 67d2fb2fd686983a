package com.evbevex.crucible.hibernate;

import org.hibernate.Transaction;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * Runs Spring's @Transactional methods in the transaction of the thread's database session (HibernateUtil): a
 * method joins the open transaction or begins one, committed when the outermost method returns and rolled back
 * (the session closed) when it throws.
 */
public class HibernateUtilTransactionManager extends AbstractPlatformTransactionManager {
    /**
     * One flag per thread, since each transaction belongs to the thread's session.
     */
    private static final ThreadLocal<Boolean> ROLLBACK_ONLY = new ThreadLocal<>();

    protected Object doGetTransaction() {
        return HibernateUtil.currentSession().getTransaction();
    }

    protected boolean isExistingTransaction(Object transaction) {
        // An active transaction counts as existing, so nested @Transactional methods join it.
        return ((Transaction) transaction).isActive();
    }

    protected void doBegin(Object transaction, TransactionDefinition definition) {
        ((Transaction) transaction).begin();
    }

    protected void doCommit(DefaultTransactionStatus status) {
        // An inner method marked the transaction rollback-only, so the outermost commit rolls back
        // instead.
        if (ROLLBACK_ONLY.get() != null) {
            doRollback(status);
        } else {
            ((Transaction) status.getTransaction()).commit();
        }
    }

    protected void doRollback(DefaultTransactionStatus status) {
        ((Transaction) status.getTransaction()).rollback();
        // Closed so that the thread's next call opens a fresh session, without the rolled-back
        // state.
        HibernateUtil.closeSession();
    }

    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ROLLBACK_ONLY.set(Boolean.TRUE);
    }

    protected void doCleanupAfterCompletion(Object transaction) {
        // Cleared at every completion, so the flag never reaches the thread's next transaction.
        ROLLBACK_ONLY.remove();
    }
}
