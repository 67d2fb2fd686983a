package com.atlassian.fisheye.db;

import com.evbevex.fisheye.rep.FileRevision;

/**
 * Loads the file revisions of a repository cache.
 */
public interface FileRevisionDAO<F extends FileRevision> {
    /** The revision with the given revid, its details read when asked for. */
    F loadLazy(int revid);
}
