/*
 * Runs a parsed query over every file revision of every changeset the cache lists, keeping the
 * revisions the query matches. The matches are handed to SearchResults together with the query's
 * return clause, which decides whether the results are read as rows or as plain revisions.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.query.FishQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs EyeQL queries over the revisions of a repository's cache.
 */
public class SearchManager {
    private final RevisionCache<?> cache;

    public SearchManager(RevisionCache<?> cache) {
        this.cache = cache;
    }

    /** The revisions the query selects, oldest changeset first, or newest first when newestFirst is set. */
    public SearchResults runQuery(FishQuery query, boolean newestFirst) throws DbException {
        List<FileRevision> found = new ArrayList<FileRevision>();
        // Set before any matching, because a Clause given through FishQuery.setWhereClause reads
        // the repository name each time a revision is tested.
        query.setRepositoryName(cache.getRepositoryName());
        // A revision counts as head when the list of branches it is head on is not empty.
        FishQuery.HeadTest heads = r -> !r.getHeadOnBranches().isEmpty();
        // Changesets are visited in the order the cache returns their ids, and revisions in
        // changeset order, which is the order the results keep.
        for (String csid : cache.getChangeSetIds()) {
            ChangeSet cs = cache.getChangeSet(csid);
            for (FileRevision revision : cs.getRevisions()) {
                if (query.matches(revision, heads)) {
                    found.add(revision);
                }
            }
        }
        if (newestFirst) {
            Collections.reverse(found);
        }
        return new SearchResults(query.getReturnClause(), found);
    }
}
