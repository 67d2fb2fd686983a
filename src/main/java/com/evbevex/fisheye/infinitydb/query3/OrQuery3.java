/*
 * Unites the revision sets of all clauses.
 */
package com.evbevex.fisheye.infinitydb.query3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The revisions any clause matches.
 */
public class OrQuery3 extends Query3 {
    private final List<Query3> clauses = new ArrayList<Query3>();

    public OrQuery3 addClause(Query3 clause) {
        clauses.add(clause);
        return this;
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        // With no clauses, the result is an empty set; a revision found by several clauses appears
        // once.
        TreeSet<Long> result = new TreeSet<Long>();
        for (Query3 clause : clauses) {
            result.addAll(clause.revids(params));
        }
        return result;
    }
}
