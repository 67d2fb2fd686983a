/*
 * Answers a cache's file and directory listings from the DirInfo it finds for a directory, turning
 * each listed child name into a Path under that directory.
 */
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.util.Collection;

/**
 * A revision cache that lists directories from the directory listings it keeps.
 */
public abstract class BaseDirInfoCache<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        extends BaseRevisionCache<F, C, T> {
    /**
     * Whether this repository's paths are case-sensitive, as given by the subclass when it is
     * built.
     */
    private final boolean caseSensitive;

    protected BaseDirInfoCache(RepositoryStatus status, long cacheSerial, int version, InfinityDbHandle dbh,
                               LuceneConnection<LuceneIndexes> luceneConnection, T stringTables,
                               LicenseEnforcer licenseEnforcer, IndexingContext indexingContext, boolean caseSensitive) {
        super(status, cacheSerial, version, dbh, luceneConnection, stringTables, licenseEnforcer, indexingContext);
        this.caseSensitive = caseSensitive;
    }

    public Path[] listFiles(Path dir) throws DbException {
        DirInfo info = findDirInfo(dir);
        // A directory with no DirInfo lists as an empty array, never null, so callers can loop
        // without a check.
        return info == null ? new Path[0] : children(dir, info.getFiles());
    }

    public Path[] listDirs(Path dir) throws DbException {
        DirInfo info = findDirInfo(dir);
        return info == null ? new Path[0] : children(dir, info.getDirs());
    }

    private static Path[] children(Path dir, Collection<String> names) {
        // The array is sized from the names collection and filled in its iteration order, so for
        // dir /a with names [x, y] it holds new Path(/a, x) then new Path(/a, y).
        Path[] paths = new Path[names.size()];
        int i = 0;
        for (String name : names) {
            paths[i++] = new Path(dir, name);
        }
        return paths;
    }
}
