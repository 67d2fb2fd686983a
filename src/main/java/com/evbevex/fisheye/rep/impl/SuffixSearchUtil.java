/*
 * Looks a path suffix up in the suffix string table, then walks the path ids stored under that
 * suffix id. It cuts the suffix off each full path to give the directory the suffix hangs from,
 * and the timer can end the walk early.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.EggTimer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the paths of a cache that end with a given path (kept as suffix path items by CommonRevInfoDAO), and
 * gives the roots they hang from.
 */
public class SuffixSearchUtil {

    public static List<Path> findPathRoots(InfinityDbHandle dbh, CommonRevInfoDAO dao, Path suffix,
                                           boolean caseSensitive, EggTimer timer) {
        List<Path> roots = new ArrayList<Path>();
        // Without caseSensitive, the suffix is looked up in its Locale.US lowercase form, so
        // "Src/Foo.java" and "src/foo.java" give the same key.
        String key = caseSensitive ? suffix.getPath() : suffix.getPath().toLowerCase(Locale.US);
        long suffixId = dao.getStringTables().suffixDB.find(key);
        // A suffix that is not in the table returns the empty list without touching the database.
        if (suffixId == -1) {
            return roots;
        }
        try {
            ac db = dbh.get();
            y cu = y.a().a(CommonSchema.E_SUFFIXPATHS_TO_PATHID).b(suffixId);
            int pl = cu.e();
            // The loop ends when the lookup finds no more path ids or the timer runs out. A null
            // timer sets no limit, and an expired timer leaves the roots found so far.
            while (db.a(cu, pl) && (timer == null || !timer.isTimeExpired())) {
                String full = dao.getPath(cu.v(pl)).getPath();
                // The root is the full path minus as many trailing characters as the suffix has:
                // full "a/b/c/d" with suffix "c/d" (3 characters) gives "a/b/".
                roots.add(new Path(full.substring(0, full.length() - suffix.getPath().length())));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return roots;
    }
}
