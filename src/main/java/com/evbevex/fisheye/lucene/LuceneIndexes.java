/*
 * Opens two IndexWriters when constructed, one for file content in idx0 and one for diffs in idx1,
 * both with the caller's analyzer. They stay open until close, which closes the content writer
 * first and then the diff writer.
 */
package com.evbevex.fisheye.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * The content and diff indexes of one repository, in folders of its cache (idx0 and idx1).
 */
public class LuceneIndexes {
    private final IndexWriter contentWriter;
    private final IndexWriter diffWriter;

    public LuceneIndexes(File cacheDir, Analyzer analyzer) throws IOException {
        contentWriter = open(new File(cacheDir, "idx0"), analyzer);
        // If opening the diff writer throws, the content writer opened just before is left open,
        // because the constructor never completes.
        diffWriter = open(new File(cacheDir, "idx1"), analyzer);
    }

    private static IndexWriter open(File dir, Analyzer analyzer) throws IOException {
        return new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig(LuceneConnection.VERSION, analyzer));
    }

    public IndexWriter getContentWriter() {
        return contentWriter;
    }

    public IndexWriter getDiffWriter() {
        return diffWriter;
    }

    public void close() throws IOException {
        contentWriter.close();
        diffWriter.close();
    }
}
