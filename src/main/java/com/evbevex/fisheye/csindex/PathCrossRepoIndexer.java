package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * Re-reads the paths of changesets into the changeset index (paths are kept on the changeset documents, so
 * this indexes the changesets again).
 */
public class PathCrossRepoIndexer {
    public void indexPathsForChangeSetIds(String repositoryName, BaseRevisionCache<?, ?, ?> cache,
                                          Iterable<String> changesetIds, Object pathMatcher, RepositoryStatus status) {
        // Indexes the whole changesets again, author and comment included. The indexer deletes
        // each old document first, so none is doubled.
        new ChangesetIndexer().indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(), cache, changesetIds, status,
                true, null, false);
    }
}
