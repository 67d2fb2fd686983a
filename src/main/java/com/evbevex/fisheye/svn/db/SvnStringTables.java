package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * The string tables of an SVN repository cache, with the logical paths.
 */
public class SvnStringTables extends CommonStringTables {
    public final UniqueStringTable logicalPathDB;

    public SvnStringTables(InfinityDbHandle dbh) {
        super(dbh);
        // The index entries written by SvnRevInfoDAO hold ids from this table, so its name must
        // stay the same for an existing store.
        logicalPathDB = new UniqueStringTable(dbh, "logicalpath");
    }
}
