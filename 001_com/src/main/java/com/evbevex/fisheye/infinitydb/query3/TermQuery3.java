package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.TreeSet;

/**
 * The revisions an index holds under one value: the items (index class, value, revid). A value given with a
 * string table is a string looked up in it, the index holding its id.
 */
public class TermQuery3 extends Query3 {
    private final I indexClass;
    private final Object value;
    private final UniqueStringTable valueTable;

    public TermQuery3(I indexClass, Object value, UniqueStringTable valueTable) {
        this.indexClass = indexClass;
        this.value = value;
        this.valueTable = valueTable;
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        y cu = y.a().a(indexClass);
        if (valueTable != null) {
            long id = valueTable.find((String) value);
            if (id == -1) {
                return new TreeSet<Long>();
            }
            cu.b(id);
        } else if (value instanceof Number) {
            cu.b(((Number) value).longValue());
        } else if (value != null) {
            cu.b(value.toString());
        }
        return lastOfItems(params.db, cu);
    }
}
