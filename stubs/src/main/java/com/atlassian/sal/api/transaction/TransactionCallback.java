// Stand-in for the maker's shared-library unit of work run in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
