package com.atlassian.crucible.spi;

import org.springframework.transaction.TransactionStatus;

/**
 * Work done in a transaction of the product database.
 */
public interface TxCallback<T> {
    /**
     * The status lets the work mark the transaction rollback-only without throwing.
     */
    T doInTransaction(TransactionStatus status) throws Exception;
}
