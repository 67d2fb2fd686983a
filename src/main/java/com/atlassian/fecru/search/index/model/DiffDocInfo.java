package com.atlassian.fecru.search.index.model;

import com.evbevex.fisheye.Path;

import java.io.Reader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * The change of a file revision in the diff index: the words of its added and removed lines (fields "added"
 * and "removed") and which revision it is.
 */
public class DiffDocInfo implements DocInfo {
    public static final String ADDED = "added";
    public static final String REMOVED = "removed";

    private final Reader added;
    private final Reader removed;
    private final Path path;
    private final String csid;
    private final int revid;
    private final long date;
    private final String cvsRevision;

    public DiffDocInfo(Reader added, Reader removed, Path path, String csid, int revid, long date, String cvsRevision) {
        this.added = added;
        this.removed = removed;
        this.path = path;
        this.csid = csid;
        this.revid = revid;
        this.date = date;
        this.cvsRevision = cvsRevision;
    }

    @Override
    public Document toDocument() {
        Document doc = new Document();
        // The same key fields as the content index, so a revision is found alike in both.
        ContentDocInfo.addKey(doc, path, csid, revid, date, cvsRevision);
        // A null reader leaves its field out: a null removed gives a document with only added
        // words.
        if (added != null) {
            // A field from a Reader is tokenized and not stored, so it can be searched but not
            // read back.
            doc.add(new Field(ADDED, added));
        }
        if (removed != null) {
            doc.add(new Field(REMOVED, removed));
        }
        return doc;
    }
}
