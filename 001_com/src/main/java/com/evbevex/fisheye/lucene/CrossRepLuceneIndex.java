package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.cache.RevisionCache;

/**
 * The changeset index shared by all repositories.
 */
public class CrossRepLuceneIndex {
    private final LuceneConnection<CrossRepLuceneIndexes> connection;

    public CrossRepLuceneIndex(CrossRepLuceneIndexes indexes) {
        this.connection = new LuceneConnection<CrossRepLuceneIndexes>(indexes);
    }

    public LuceneConnection<CrossRepLuceneIndexes> getConnection() {
        return connection;
    }

    /** How a repository's changesets stand in this index; all are indexed in this version's form. */
    public RescanStatus getRescanStatus(RevisionCache cache) {
        return new RescanStatus();
    }

    /** Whether changesets indexed by an old version need handling on a rescan. */
    public static class RescanStatus {
        public boolean needsPre24ChangesetHandling() {
            return false;
        }
    }
}
