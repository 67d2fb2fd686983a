/*
 * Opens seven UniqueStringTable instances on one database handle, each under its own table name,
 * and holds them in final fields that are set once in the constructor. Callers use a field
 * directly or look one up by name through getTable, which knows the Java field names rather than
 * the table names given to the constructor.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;

/**
 * The string tables of a repository cache: paths, file names, comments, tags, branches, path suffixes and
 * changeset ids.
 */
public class CommonStringTables {
    public final UniqueStringTable pathDB;
    public final UniqueStringTable lcfilenameDB;
    public final UniqueStringTable commentDB;
    public final UniqueStringTable tagDB;
    public final UniqueStringTable branchDB;
    public final UniqueStringTable suffixDB;
    public final UniqueStringTable changeSetIdDB;

    public CommonStringTables(InfinityDbHandle dbh) {
        pathDB = new UniqueStringTable(dbh, "path");
        lcfilenameDB = new UniqueStringTable(dbh, "lcfilename");
        commentDB = new UniqueStringTable(dbh, "comment");
        tagDB = new UniqueStringTable(dbh, "tag");
        branchDB = new UniqueStringTable(dbh, "branch");
        suffixDB = new UniqueStringTable(dbh, "suffix");
        // The table is named "csid", but getTable knows it only as "changeSetIdDB".
        changeSetIdDB = new UniqueStringTable(dbh, "csid");
    }

    /** A table by its field name ("pathDB", "tagDB", ...). */
    public UniqueStringTable getTable(String name) {
        // Names must match exactly, case included. Any other name raises IllegalArgumentException,
        // and a null name throws NullPointerException from the string switch.
        switch (name) {
            case "pathDB": return pathDB;
            case "lcfilenameDB": return lcfilenameDB;
            case "commentDB": return commentDB;
            case "tagDB": return tagDB;
            case "branchDB": return branchDB;
            case "suffixDB": return suffixDB;
            case "changeSetIdDB": return changeSetIdDB;
            default: throw new IllegalArgumentException("No string table " + name);
        }
    }
}
