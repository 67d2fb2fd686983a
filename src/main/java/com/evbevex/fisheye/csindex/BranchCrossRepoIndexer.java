/*
 * Adds one branch document to the repository's changeset index for each branch whose first
 * changeset is in the given batch, then commits once. Each document carries the branch type, the
 * cache's repository name and the branch name. Branches that began outside the batch are skipped,
 * and an IOException from adding or committing surfaces as DbException.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/**
 * Puts the branches first seen in the given changesets into the changeset index (one document a branch).
 */
public class BranchCrossRepoIndexer {
    public void indexBranchesForChangeSetIds(Iterable<String> changesetIds, Set<Branch> branches,
                                             BaseRevisionCache<?, ?, ?> cache, RepositoryStatus status) {
        // The ids are copied into a set so that each branch is checked in constant time and the
        // iterable is read only once.
        Set<String> ids = new HashSet<String>();
        for (String id : changesetIds) {
            ids.add(id);
        }
        IndexWriter writer = cache.getCrossRepLuceneConnection().get().getWriter();
        try {
            for (Branch branch : branches) {
                if (ids.contains(branch.getFirstChangeSetId())) {
                    Document doc = new Document();
                    doc.add(ChangesetIndexer.keyword(CrossRepLuceneIndexes.TYPE, CrossRepLuceneIndexes.TYPE_BRANCH));
                    doc.add(ChangesetIndexer.keyword(CrossRepLuceneIndexes.REPOSITORY, cache.getRepositoryName()));
                    doc.add(ChangesetIndexer.keyword(CrossRepLuceneIndexes.BRANCH, branch.getName()));
                    writer.addDocument(doc);
                }
            }
            // One commit covers every document added in the loop.
            writer.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
