package com.atlassian.fecru.search.index.model;

import org.apache.lucene.document.Document;

/**
 * Something kept in a search index as a Lucene document.
 */
public interface DocInfo {
    /**
     * Both implementations build a new Document on each call.
     */
    Document toDocument();
}
