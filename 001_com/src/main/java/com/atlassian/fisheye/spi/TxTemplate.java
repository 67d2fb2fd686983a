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
    public <T> T execute(TxCallback<T> callback) {
        Transaction tx = HibernateUtil.currentSession().getTransaction();
        boolean outer = !tx.isActive();
        if (outer) {
            tx.begin();
        }
        SimpleTransactionStatus status = new SimpleTransactionStatus(outer);
        try {
            T result = callback.doInTransaction(status);
            if (outer) {
                if (status.isRollbackOnly()) {
                    tx.rollback();
                } else {
                    tx.commit();
                }
            }
            return result;
        } catch (Exception e) {
            if (outer && tx.isActive()) {
                tx.rollback();
                HibernateUtil.closeSession();
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** Who the work acts as, as the effective user provider tells. */
    public Principal getEffectivePrincipal() {
        return SpringContext.<EffectiveUserProvider>getComponent("effectiveUserProvider").getEffectivePrincipal();
    }
}
