package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;

/**
 * The changeset index shared by all repositories.
 */
public class CrossRepLuceneIndex {
    private final LuceneConnection<CrossRepLuceneIndexes> connection;

    public CrossRepLuceneIndex(CrossRepLuceneIndexes indexes) {
        // This connection wraps indexes that are already open and has no base folder, so its
        // folder-based operations do not apply.
        this.connection = new LuceneConnection<CrossRepLuceneIndexes>(indexes);
    }

    public LuceneConnection<CrossRepLuceneIndexes> getConnection() {
        return connection;
    }

    /** Commits the index, so that its files on disk are whole while they are copied (a backup). */
    public void close() throws DbException {
        try {
            // Commits pending changes so that the files on disk form a whole index; the writer
            // itself stays open.
            connection.get().getWriter().commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** Takes the index up again after close(): its writer stays open, so there is nothing to reopen. */
    public void open() throws DbException {
    }

    /** How a repository's changesets stand in this index; all are indexed in this version's form. */
    public RescanStatus getRescanStatus(RevisionCache cache) {
        // Always a status that needs no handling of old-version changesets.
        return new RescanStatus();
    }

    /** Whether changesets indexed by an old version need handling on a rescan. */
    public static class RescanStatus {
        public boolean needsPre24ChangesetHandling() {
            return false;
        }
    }
}
