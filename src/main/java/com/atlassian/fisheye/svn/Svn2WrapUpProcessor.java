/*
 * Moves stored changesets whose content has been infilled to COMPLETE. process walks the
 * changesets in the order the DAO returns them and completes each INFILLED one under the cache's
 * write lock. It stops at the first changeset in any other state, so completion never runs ahead
 * of a changeset still being processed.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.svn.SvnChangeSet;

/**
 * Completes the changesets whose content is read (infilled): marks them COMPLETE, and the initial indexing
 * of the repository complete once its target changeset is.
 */
public class Svn2WrapUpProcessor {
    private final Svn2RepositoryEngine engine;

    public Svn2WrapUpProcessor(Svn2RepositoryEngine engine) {
        this.engine = engine;
    }

    /** Completes the infilled changesets; returns the newest complete changeset, or -1. */
    public long process(long timeLimitMillis, final long initialIndexingTarget) {
        final Svn2Cache cache = engine.getCache();
        long lastComplete = -1;
        for (SvnChangeSet cs : cache.getChangeSetDAO().getChangeSets()) {
            if (cs.getIndexingState() == ChangeSetIndexingState.INFILLED) {
                // The limit is an absolute clock time in milliseconds. It is checked only before
                // completing an INFILLED changeset, so runs of already COMPLETE ones are walked
                // even past it; running out of time returns what is complete so far.
                if (System.currentTimeMillis() > timeLimitMillis) {
                    break;
                }
                markIndexingComplete(cache, cs.getRevision(), initialIndexingTarget);
                lastComplete = cs.getRevision();
            } else if (cs.getIndexingState() == ChangeSetIndexingState.COMPLETE) {
                lastComplete = cs.getRevision();
            } else {
                // For example, with COMPLETE at revision 1, INFILLED at 2, another state at 3 and
                // INFILLED at 4, the result is 2 and revision 4 waits for a later call.
                break;
            }
        }
        return lastComplete;
    }

    public void markIndexingComplete(Svn2Cache cache, long csid) {
        markIndexingComplete(cache, csid, csid);
    }

    private void markIndexingComplete(final Svn2Cache cache, final long csid, final long initialIndexingTarget) {
        cache.withDbWriteLock(100, new DbTask<Void>() {
            public Void perform(com.evbevex.obfuscate.idb.ac db) {
                // The DAO keys changesets by the revision written as a decimal string.
                cache.getChangeSetDAO().setIndexingState(Long.toString(csid), ChangeSetIndexingState.COMPLETE);
                if (csid >= initialIndexingTarget) {
                    cache.setInitialIndexingComplete(false);
                }
                return null;
            }
        });
    }
}
