package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;

/**
 * The changesets of a path of a repository, latest first, as of a point in its history.
 */
public class FisheyeChangelogExplorer {
    private final Path path;
    private final RevisionCache<?> cache;
    private final WaybackSpec wbSpec;

    /**
     * Keeps the path, cache and spec as given; nothing is read from the cache here.
     */
    public FisheyeChangelogExplorer(Path path, RevisionCache<?> cache, WaybackSpec wbSpec) throws DbException {
        this.path = path;
        this.cache = cache;
        this.wbSpec = wbSpec;
    }
}
