package com.evbevex.fisheye.search;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.FishQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs searches on the file revisions of a repository's cache.
 */
public class SearchManager {
    private final String repositoryName;
    private final RevisionCache<?> cache;

    public SearchManager(String repositoryName, RevisionCache<?> cache) {
        this.repositoryName = repositoryName;
        this.cache = cache;
    }

    /**
     * @return the revisions (of the changesets the query names, else of all) that match the query
     */
    public SearchResults runQuery(FishQuery query, boolean countOnly) {
        Clause where = query.getWhereClause();
        List<FileRevision> found = new ArrayList<FileRevision>();
        for (String id : changeSetIds(where)) {
            ChangeSet cs = cache.getChangeSet(id);
            if (cs != null) {
                for (FileRevision fr : cs.getRevisions()) {
                    if (where == null || where.matches(repositoryName, fr)) {
                        found.add(fr);
                    }
                }
            }
        }
        return new SearchResults(found);
    }

    private List<String> changeSetIds(Clause where) {
        if (where instanceof CsidExactMatchClause) {
            return Collections.singletonList(((CsidExactMatchClause) where).getCsid());
        }
        return cache.getChangeSetIds();
    }
}
