package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;

/**
 * What the scanners and indexers also reach of a repository cache.
 */
public interface InternalRevisionCache<C extends ChangeSet> extends RevisionCache<C> {
    CommonRevInfoDAO getCommonRevInfoDAO();

    /**
     * The changeset after the given one. The argument may be any ChangeSet, but the result is of
     * this cache's own type.
     */
    C getNextChangeSet(ChangeSet cs);

    /** The store of the cache's changesets. */
    ChangeSetDAO<?, ?> getChangeSetDAO();
}
