/*
 * Inverts the result of the single clause it wraps.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.FileRevision;

/**
 * Its clause does not hold.
 */
public class NotClause implements Clause {
    private final Clause clause;

    public NotClause(Clause clause) {
        this.clause = clause;
    }

    @Override
    public boolean matches(String repositoryName, FileRevision revision) {
        // Passes the repository name through unchanged to the wrapped clause.
        return !clause.matches(repositoryName, revision);
    }
}
