package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.V;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.TreeSet;

/**
 * A query for revisions over the index items of a repository cache; its result is a set of revids.
 */
public abstract class Query3 {

    /** The revids the query matches. */
    abstract TreeSet<Long> revids(Query3Params params) throws IOException;

    /** The result as an item space whose items are (revid), in order. */
    public ac asItemSpace(Query3Params params) {
        try {
            // The whole result is computed before any item is added; an IOException becomes the
            // unchecked DbException.
            V result = V.a();
            for (long revid : revids(params)) {
                result.b(y.a().b(revid));
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean existAny(Query3Params params) {
        try {
            // The full set is built even though only its emptiness is tested.
            return !revids(params).isEmpty();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** The last component of every item under prefix: the revids of an index entry. */
    static TreeSet<Long> lastOfItems(ac db, y prefix) throws IOException {
        // A TreeSet keeps each revid once and in ascending order.
        TreeSet<Long> revids = new TreeSet<Long>();
        int pl = prefix.e();
        while (db.a(prefix, pl)) {
            revids.add(prefix.v(prefix.e() - 1));
        }
        return revids;
    }
}
