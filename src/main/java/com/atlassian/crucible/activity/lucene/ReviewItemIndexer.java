package com.atlassian.crucible.activity.lucene;

import com.atlassian.fecru.search.common.api.SearchScope;
import com.evbevex.crucible.hibernate.ReviewItemIndexListener;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * The search index of reviews: their details, comments, state changes, completions and reviewer joins, each a
 * document, kept up to date from the changes of each transaction.
 */
public interface ReviewItemIndexer {
    /** The kinds of documents of the index. */
    enum DocumentType {
        /**
         * Each indexed item becomes a document of one of these kinds.
         */
        REVIEW, COMMENT, STATE_CHANGE, COMPLETION, REVIEWER_JOIN
    }

    /**
     * Called before the index is used; fails with IOException.
     */
    void start() throws IOException;

    void stop();

    /** Indexes what changed. */
    void index(ReviewItemIndexListener.Changes changes);

    /** Indexes all reviews anew; the future tells whether that worked. */
    Future<Boolean> forceIndexRebuild() throws DbException;

    <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> searcher) throws DbException;

    /** The values of an id field of the documents the query finds, in the sort's order. */
    IntList findIds(Query query, String idFieldName, int maxItems, Sort sort) throws DbException;

    IntList findIds(Query query, String idFieldName) throws DbException;

    /**
     * Unlike the other searches, this declares no DbException.
     */
    int countHits(Query query);

    /** The reviews whose details match the text, of those the current user may see. */
    Query queryForReviewDetails(String userQuery, SearchScope scope);

    /** The comments whose text or author match, of those the current user may see. */
    Query queryForReviewComments(String userQuery, SearchScope scope);

    /**
     * Builds a query only; nothing is searched here.
     */
    Query queryToRestrictByProject(Project project);

    /**
     * Builds a query only; nothing is searched here.
     */
    Query queryForSecurityConstraint();
}
