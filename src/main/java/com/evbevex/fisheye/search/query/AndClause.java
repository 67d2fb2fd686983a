/*
 * Matches a revision only when every added clause does, testing them in the order they were added.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.List;

/**
 * All of its clauses hold.
 */
public class AndClause implements Clause {
    private final List<Clause> clauses = new ArrayList<Clause>();

    public void addClause(Clause clause) {
        clauses.add(clause);
    }

    @Override
    public boolean matches(String repositoryName, FileRevision revision) {
        // Stops at the first clause that fails, so later clauses are not evaluated. With no
        // clauses, every revision matches.
        for (Clause clause : clauses) {
            if (!clause.matches(repositoryName, revision)) {
                return false;
            }
        }
        return true;
    }
}
