/*
 * Matches the revisions the wrapped query does not, by taking every RevInfo id and removing the
 * query's result. AndQuery3 calls excluded and allRevids directly, so it can subtract negated
 * clauses from its intersection without a second full scan for each one.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.TreeSet;

/**
 * The revisions a query does not match.
 */
public class NotQuery3 extends Query3 {
    private final Query3 query;

    public NotQuery3(Query3 query) {
        this.query = query;
    }

    /**
     * The wrapped query's matches, before any complement is taken.
     */
    TreeSet<Long> excluded(Query3Params params) throws IOException {
        return query.revids(params);
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        TreeSet<Long> result = allRevids(params);
        result.removeAll(excluded(params));
        return result;
    }

    /** Every revision of the cache: the ids of the RevInfo entities. */
    static TreeSet<Long> allRevids(Query3Params params) throws IOException {
        // A TreeSet keeps the ids sorted and drops any id read twice.
        TreeSet<Long> revids = new TreeSet<Long>();
        ac db = params.db;
        y cu = y.a().a(CommonSchema.RevInfo.ENTITY);
        int pl = cu.e();
        // Each pass adds one revid, and the scan ends when the store call returns false. With no
        // RevInfo entities, the set is empty and every NOT query is empty too.
        while (db.a(cu, pl)) {
            long revid = cu.v(pl);
            revids.add(revid);
            cu.d(pl + 1).j();
        }
        return revids;
    }
}
