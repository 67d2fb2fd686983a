package com.evbevex.fisheye.lucene;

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
}
