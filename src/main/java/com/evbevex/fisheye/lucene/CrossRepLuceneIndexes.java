/*
 * Owns one IndexWriter over the given directory, built with a KeywordAnalyzer so that analysed
 * fields are indexed as single whole terms. Callers get the writer to add documents under the
 * field-name constants. count commits pending writes, then opens a fresh reader to count matches.
 */
package com.evbevex.fisheye.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;

/**
 * The index of the changesets of all repositories: one document a changeset, with its repository, id,
 * author and the paths it changed.
 */
public class CrossRepLuceneIndexes {
    public static final String TYPE = "type";
    public static final String TYPE_CHANGESET = "changeset";
    public static final String TYPE_BRANCH = "branch";
    /**
     * This has the same text as TYPE_BRANCH, but the two are separate constants, so editing one
     * leaves the other unchanged.
     */
    public static final String BRANCH = "branch";
    public static final String COMMENT = "comment";
    public static final String REPOSITORY = "repo";
    public static final String CSID = "csid";
    public static final String AUTHOR = "author";
    public static final String PATH = "path";

    private final IndexWriter writer;

    public CrossRepLuceneIndexes(Directory dir) throws IOException {
        writer = new IndexWriter(dir, new IndexWriterConfig(LuceneConnection.VERSION, new KeywordAnalyzer()));
    }

    public IndexWriter getWriter() {
        return writer;
    }

    /** How many changesets the query matches, as last committed. */
    public long count(Query query) throws IOException {
        // Committing first makes documents added since the last commit visible to the new reader;
        // without it the count would miss them.
        writer.commit();
        // A new reader is opened on each call and closed in the finally block, so no reader lives
        // between counts.
        IndexSearcher searcher = new IndexSearcher(IndexReader.open(writer.getDirectory()));
        try {
            TotalHitCountCollector collector = new TotalHitCountCollector();
            searcher.search(query, collector);
            return collector.getTotalHits();
        } finally {
            searcher.getIndexReader().close();
        }
    }
}
