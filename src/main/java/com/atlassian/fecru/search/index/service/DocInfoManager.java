/*
 * Converts each DocInfo into a Lucene document and adds it through the given IndexWriter. addDoc
 * only calls addDocument, so committing and closing the writer are up to its owner.
 */
package com.atlassian.fecru.search.index.service;

import com.atlassian.fecru.search.index.model.DocInfo;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Adds documents to a search index.
 */
public class DocInfoManager<T extends DocInfo> {
    private final IndexWriter writer;
    private final IndexReader reader;

    public DocInfoManager(IndexWriter writer, IndexReader reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public void addDoc(T doc) throws IOException {
        writer.addDocument(doc.toDocument());
    }
}
