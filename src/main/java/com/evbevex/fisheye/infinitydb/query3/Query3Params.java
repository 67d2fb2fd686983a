package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idb.ac;

/**
 * What a query runs against: the store and its string tables.
 */
public class Query3Params {
    /**
     * The store the string tables and the index items are read from.
     */
    final ac db;
    /**
     * Turns a query value given with a table name into the id that the index holds (see
     * TermQuery3).
     */
    final CommonStringTables stringTables;

    public Query3Params(ac db, CommonStringTables stringTables) {
        this.db = db;
        this.stringTables = stringTables;
    }
}
