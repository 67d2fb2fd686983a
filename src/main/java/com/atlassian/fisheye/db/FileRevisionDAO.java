package com.atlassian.fisheye.db;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.base.Predicate;

/**
 * Loads the file revisions of a repository cache.
 */
public interface FileRevisionDAO<F extends FileRevision> {
    /** The revision with the given revid, its details read when asked for. */
    F loadLazy(int revid);

    /** The revision a revision's diff is taken against (its predecessor), or null. */
    FileRevision getDiffRevision(FileRevision revision);

    /** The first ancestor of a revision (breadth first) that the predicate accepts, or null. */
    RevInfoKey searchAncestors(RevInfoKey key, Predicate<RevInfoKey> predicate, boolean predecessorFirst);
}
