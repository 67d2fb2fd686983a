package com.atlassian.fisheye.spi;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.config.SpringContext;
import org.hibernate.Transaction;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * Runs work in a transaction of the product database: joins the thread's open transaction, or begins one that is
 * committed when the work returns and rolled back when it throws.
 */
public class TxTemplate {
    /**
     * Set when a joined call marks its status rollback-only, so the outermost call rolls back
     * instead of committing. It is cleared when the outer call starts and when it ends.
     */
    private static final ThreadLocal<Boolean> JOINED_ROLLBACK_ONLY = new ThreadLocal<Boolean>();

    public <T> T execute(TxCallback<T> callback) {
        Transaction tx = HibernateUtil.currentSession().getTransaction();
        // Only the call that began the transaction commits or ends it; inner calls join it and
        // leave it open.
        boolean outer = !tx.isActive();
        if (outer) {
            // Drops a flag left on this thread by earlier work.
            JOINED_ROLLBACK_ONLY.remove();
            tx.begin();
        }
        SimpleTransactionStatus status = new SimpleTransactionStatus(outer);
        try {
            T result = callback.doInTransaction(status);
            if (!outer && status.isRollbackOnly()) {
                JOINED_ROLLBACK_ONLY.set(Boolean.TRUE);
            }
            if (outer) {
                if (status.isRollbackOnly() || JOINED_ROLLBACK_ONLY.get() != null) {
                    tx.rollback();
                } else {
                    tx.commit();
                }
            }
            return result;
        } catch (Exception e) {
            // Rolls back only if the transaction is still open, since a failed commit or rollback
            // may already have ended it.
            if (outer && tx.isActive()) {
                tx.rollback();
                HibernateUtil.closeSession();
            }
            // Checked exceptions are wrapped, so callers only ever see RuntimeException.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            if (outer) {
                JOINED_ROLLBACK_ONLY.remove();
            }
        }
    }

    /** Who the work acts as, as the effective user provider tells. */
    public Principal getEffectivePrincipal() {
        return SpringContext.<EffectiveUserProvider>getComponent("effectiveUserProvider").getEffectivePrincipal();
    }
}
