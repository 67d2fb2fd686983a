/*
 * Builds the Lucene document for one file revision in the content index. The document holds
 * stored, unanalyzed key fields (path, changeset id, revision id, date and, when present, the
 * revision string) plus analyzed text read from a Reader. DiffDocInfo reuses addKey, so documents
 * in both indexes carry the same key fields. queryByPath matches against the same exact path
 * string.
 */
package com.atlassian.fecru.search.index.model;

import com.evbevex.fisheye.Path;

import java.io.Reader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * The content of a file revision in the content index: its words (field "content") and which revision it is.
 */
public class ContentDocInfo implements DocInfo {
    /**
     * These names are used both when documents are written and when queries are built, so renaming
     * one stops queries from matching documents already in the index.
     */
    public static final String PATH = "path";
    public static final String CSID = "csid";
    public static final String REVID = "revid";
    public static final String DATE = "date";
    public static final String REVISION = "rev";
    public static final String CONTENT = "content";

    private final Reader content;
    private final Path path;
    private final String csid;
    private final int revid;
    private final long date;
    private final String cvsRevision;

    public ContentDocInfo(Reader content, Path path, String csid, int revid, long date, String cvsRevision) {
        this.content = content;
        this.path = path;
        this.csid = csid;
        this.revid = revid;
        this.date = date;
        this.cvsRevision = cvsRevision;
    }

    /** The documents of a path. */
    public static Query queryByPath(Path path) {
        // A TermQuery is not analyzed, so it matches the NOT_ANALYZED path only as a whole string:
        // "/a/B.java" matches that path alone, not "/a/b.java" and not a prefix.
        return new TermQuery(new Term(PATH, path.getPath()));
    }

    @Override
    public Document toDocument() {
        Document doc = new Document();
        addKey(doc, path, csid, revid, date, cvsRevision);
        // A Reader-valued field is tokenized and indexed but not stored, so hits can match on the
        // text but cannot return it.
        doc.add(new Field(CONTENT, content));
        return doc;
    }

    /**
     * Number fields are stored as decimal text, e.g. revid 42 becomes "42". A null csid or
     * cvsRevision leaves that field out of the document, so a query on that field never matches
     * it. The path must be non-null.
     */
    static void addKey(Document doc, Path path, String csid, int revid, long date, String cvsRevision) {
        doc.add(new Field(PATH, path.getPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (csid != null) {
            doc.add(new Field(CSID, csid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        // Because the values are text, their terms sort lexically, so "10" comes before "9" in any
        // range over revid or date.
        doc.add(new Field(REVID, Integer.toString(revid), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(DATE, Long.toString(date), Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (cvsRevision != null) {
            doc.add(new Field(REVISION, cvsRevision, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
    }
}
