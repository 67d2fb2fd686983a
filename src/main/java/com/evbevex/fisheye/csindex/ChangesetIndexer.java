/*
 * Replaces the changeset document of each given id in the repository's changeset index, and
 * commits once at the end. Each changeset is read from the cache and its old document is deleted
 * by repository, id and type. A new document is then built with keyword fields and a stored,
 * unindexed comment. Every touched path is indexed together with each of its parent directories,
 * so a single term query on a directory matches changesets that touched anything below it;
 * ChangesetStatsCalculator relies on this to count by path.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Puts changesets into the changeset index: one document each, with the repository, id, author, comment and
 * every path (and its directories) the changeset touched.
 */
public class ChangesetIndexer {

    public void indexChangesetsAndAuthors(LuceneConnection<CrossRepLuceneIndexes> connection, RevisionCache cache,
                                          Iterable<String> changesetIds, RepositoryStatus status, boolean isUpdate,
                                          Object unused, boolean pre24Changesets) {
        IndexWriter writer = connection.get().getWriter();
        try {
            for (String csid : changesetIds) {
                // Checked before each changeset; if it throws, the loop ends and the commit below
                // does not run.
                status.throwOnStopRequested();
                ChangeSet cs = cache.getChangeSet(csid);
                // An id the cache cannot find is skipped before the delete, so any document it
                // already has stays in the index.
                if (cs == null) {
                    continue;
                }
                // All three terms must match, so only this repository's changeset document for
                // this id is removed, never a branch document or another repository's changeset
                // with the same id.
                BooleanQuery old = new BooleanQuery();
                old.add(new TermQuery(new Term(CrossRepLuceneIndexes.REPOSITORY, cache.getRepositoryName())), BooleanClause.Occur.MUST);
                old.add(new TermQuery(new Term(CrossRepLuceneIndexes.CSID, csid)), BooleanClause.Occur.MUST);
                old.add(new TermQuery(new Term(CrossRepLuceneIndexes.TYPE, CrossRepLuceneIndexes.TYPE_CHANGESET)), BooleanClause.Occur.MUST);
                writer.deleteDocuments(old);
                Document doc = new Document();
                doc.add(keyword(CrossRepLuceneIndexes.TYPE, CrossRepLuceneIndexes.TYPE_CHANGESET));
                doc.add(keyword(CrossRepLuceneIndexes.REPOSITORY, cache.getRepositoryName()));
                doc.add(keyword(CrossRepLuceneIndexes.CSID, csid));
                if (cs.getAuthor() != null) {
                    doc.add(keyword(CrossRepLuceneIndexes.AUTHOR, cs.getAuthor()));
                }
                if (cs.getComment() != null) {
                    // Stored but not indexed, so the comment can be read from a hit but cannot be
                    // searched.
                    doc.add(new Field(CrossRepLuceneIndexes.COMMENT, cs.getComment(), Field.Store.YES, Field.Index.NO));
                }
                // The set drops repeats, so two files in one directory add that directory only
                // once.
                Set<String> paths = new HashSet<String>();
                for (FileRevision revision : cs.getRevisions()) {
                    for (Path p = revision.getPath(); p != null && !p.isRoot(); p = p.getParent()) {
                        paths.add(p.getPath());
                    }
                }
                for (String path : paths) {
                    doc.add(keyword(CrossRepLuceneIndexes.PATH, path));
                }
                writer.addDocument(doc);
            }
            writer.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Stored and indexed as one untokenized term, so a query must give the exact full value.
     */
    static Field keyword(String name, String value) {
        return new Field(name, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
    }
}
