package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.TreeSet;

/**
 * The revisions an index holds under the id of a string: the id is looked up in a string table's
 * (string, id) items, then the index's (index class, id, revid) items are read.
 */
public class TermLookupQuery3 extends Query3 {
    private final I stringToId;
    private final I indexClass;
    private final String value;

    public TermLookupQuery3(I stringToId, I indexClass, String value, Object unused) {
        this.stringToId = stringToId;
        this.indexClass = indexClass;
        this.value = value;
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        y cu = y.a().a(stringToId).b(value);
        int pl = cu.e();
        // A string the table does not hold matches nothing, so the index is not read at all.
        if (!params.db.a(cu, pl)) {
            return new TreeSet<Long>();
        }
        // The index items are read under the id found for the string, not under the string itself.
        return lastOfItems(params.db, y.a().a(indexClass).b(cu.v(pl)));
    }
}
