package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.TreeSet;

/**
 * The revisions an index holds under one value: the items (index class, value, revid); a null value takes all
 * the index's revisions. A value given with the name of a string table (CommonStringTables.getTable) is a
 * string looked up in it, the index holding its id.
 */
public class TermQuery3 extends Query3 {
    private final I indexClass;
    private final Object value;
    private final String valueTable;

    public TermQuery3(I indexClass, Object value, String valueTable) {
        this.indexClass = indexClass;
        this.value = value;
        this.valueTable = valueTable;
    }

    @Override
    TreeSet<Long> revids(Query3Params params) throws IOException {
        y cu = y.a().a(indexClass);
        // With a table name, value must be a String: the cast throws on any other type.
        if (valueTable != null) {
            UniqueStringTable table = params.stringTables.getTable(valueTable);
            long id = table.find((String) value);
            // -1 is what find gives for a string the table does not hold; nothing can match, so
            // the index is not read.
            if (id == -1) {
                return new TreeSet<Long>();
            }
            cu.b(id);
        } else if (value instanceof Number) {
            cu.b(((Number) value).longValue());
        } else if (value != null) {
            cu.b(value.toString());
        }
        // A null value adds no key part, so every item of the index class is read.
        return lastOfItems(params.db, cu);
    }
}
