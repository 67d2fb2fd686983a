/*
 * Keeps, for each directory, the sorted names of the files and subdirectories recorded below it,
 * keyed by the directory's number in the path string table. Writes go under the parent's number,
 * which add puts in the table if needed, while load only looks it up, so reading never grows the
 * table. CommonSchema.DirInfo names the stored layout; the plain DirInfo is the result type.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.p;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The listing of each directory of a repository cache: the names of the files and directories ever added
 * below it, kept as (DirInfo.ENTITY, dir pathid, A_FILE or A_DIR, name).
 */
public class CommonDirInfoDAO {
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final boolean caseSensitive;

    public CommonDirInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }

    public void addFileToParent(Path path) {
        add(path, CommonSchema.DirInfo.A_FILE);
    }

    public void addDirToParent(Path path) {
        add(path, CommonSchema.DirInfo.A_DIR);
    }

    /** The path, once listed as a file, is a directory. */
    public void updateToDir(Path path) {
        // The root has no parent listing to change, so it is left alone, as add also does.
        if (path.isRoot()) {
            return;
        }
        try {
            ac db = dbh.get();
            db.c(entry(path.getParent(), CommonSchema.DirInfo.A_FILE, path.getName()));
        } catch (IOException e) {
            throw new DbException(e);
        }
        addDirToParent(path);
    }

    /** The listing of a directory, or null when nothing was ever added below it. */
    public DirInfo load(Path dir) {
        long dirId = stringTables.pathDB.find(key(dir));
        if (dirId == -1) {
            return null;
        }
        SortedSet<String> files = names(dirId, CommonSchema.DirInfo.A_FILE);
        SortedSet<String> dirs = names(dirId, CommonSchema.DirInfo.A_DIR);
        // A directory that the path table knows but that has no recorded names still loads as
        // null.
        if (files.isEmpty() && dirs.isEmpty()) {
            return null;
        }
        return new DirInfo(dir, files, dirs);
    }

    private SortedSet<String> names(long dirId, p kind) {
        SortedSet<String> names = new TreeSet<String>();
        try {
            y cu = y.a().a(CommonSchema.DirInfo.ENTITY).b(dirId).a(kind);
            int pl = cu.e();
            // Collects every name stored under (ENTITY, dirId, kind); the TreeSet sorts them and
            // drops duplicates.
            while (dbh.get().a(cu, pl)) {
                names.add(cu.m(pl));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return names;
    }

    private void add(Path path, p kind) {
        if (path.isRoot()) {
            return;
        }
        try {
            dbh.get().b(entry(path.getParent(), kind, path.getName()));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private y entry(Path dir, p kind, String name) {
        return y.a().a(CommonSchema.DirInfo.ENTITY).b(stringTables.pathDB.add(key(dir))).a(kind).b(name);
    }

    private String key(Path path) {
        // Without case sensitivity the key is lower-cased with Locale.US, so "Src/Main" and
        // "src/main" share one listing; the names stored inside keep their own case.
        return caseSensitive ? path.getPath() : path.getPath().toLowerCase(Locale.US);
    }
}
