/*
 * Counts changeset documents in the changeset index with one conjunction of term queries. The
 * document type is always required; repository, author and path are added for each filter that is
 * not null. With every filter null, it counts every changeset document of every repository.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Counts the changesets of the changeset index of a repository, by a committer, under a path.
 */
public class ChangesetStatsCalculator {
    private final String repository;
    private final String committer;
    private final Path path;

    public ChangesetStatsCalculator(String repository, Object unused, String committer, Path path) {
        this.repository = repository;
        this.committer = committer;
        this.path = path;
    }

    /**
     * Takes repository, committer and path from the search parameters and passes null as the
     * unused argument.
     */
    public ChangesetStatsCalculator(ActivityItemSearchParams params) {
        this(params.getRepository(), null, params.getCommitter(), params.getPath());
    }

    public long count(LuceneConnection<CrossRepLuceneIndexes> connection) {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term(CrossRepLuceneIndexes.TYPE, CrossRepLuceneIndexes.TYPE_CHANGESET)), BooleanClause.Occur.MUST);
        if (repository != null) {
            query.add(new TermQuery(new Term(CrossRepLuceneIndexes.REPOSITORY, repository)), BooleanClause.Occur.MUST);
        }
        if (committer != null) {
            query.add(new TermQuery(new Term(CrossRepLuceneIndexes.AUTHOR, committer)), BooleanClause.Occur.MUST);
        }
        // The root is left out because ChangesetIndexer never indexes the root as a path, so a
        // root term would match nothing. A non-root path matches changesets that touched it or
        // anything beneath it.
        if (path != null && !path.isRoot()) {
            query.add(new TermQuery(new Term(CrossRepLuceneIndexes.PATH, path.getPath())), BooleanClause.Occur.MUST);
        }
        try {
            return connection.get().count(query);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
