/*
 * Intersects the revision sets of the positive clauses, then subtracts what each NotQuery3 clause
 * excludes. This avoids building the complement of the whole cache for every negated clause.
 */
package com.evbevex.fisheye.infinitydb.query3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The revisions every clause matches.
 */
public class AndQuery3 extends Query3 {
    private final List<Query3> clauses = new ArrayList<Query3>();

    public AndQuery3 addClause(Query3 clause) {
        clauses.add(clause);
        return this;
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        // Stays null until the first positive clause. That clause's own set becomes the result and
        // is narrowed in place by retainAll.
        TreeSet<Long> result = null;
        for (Query3 clause : clauses) {
            if (clause instanceof NotQuery3) {
                continue;
            }
            TreeSet<Long> matched = clause.revids(params);
            if (result == null) {
                result = matched;
            } else {
                result.retainAll(matched);
            }
        }
        if (result == null) {
            // Only NOT clauses, or none at all, start from every revision. Example: no clauses
            // gives all revisions; NOT {3} alone gives all but 3.
            result = NotQuery3.allRevids(params);
        }
        for (Query3 clause : clauses) {
            if (clause instanceof NotQuery3) {
                // Example: A={1,2,3}, B={2,3,4}, NOT C={3}: intersect to {2,3}, then remove 3 to
                // get {2}.
                result.removeAll(((NotQuery3) clause).excluded(params));
            }
        }
        return result;
    }
}
