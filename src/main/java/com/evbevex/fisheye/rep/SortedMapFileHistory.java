/*
 * Holds one file's revisions in a multimap keyed by an ordering number, and builds such a multimap
 * by walking a revision's ancestry back through a RevisionCache. addFileAncestry fills a map the
 * caller owns, which can then be handed to the constructor. getRevisions and getHead read it in
 * key order, so the newest entry sits under the largest key.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.TreeMultimap;

/**
 * A file history kept as revisions by their changeset number.
 */
public class SortedMapFileHistory implements FileHistory {
    private final Path path;
    private final TreeMultimap<Long, FileRevision> revisions;

    public SortedMapFileHistory(Path path, TreeMultimap<Long, FileRevision> revisions) {
        this.path = path;
        this.revisions = revisions;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public List<FileRevision> getRevisions() {
        return new ArrayList<FileRevision>(revisions.values());
    }

    @Override
    public String getHead() {
        // The head is the last revision under the largest key, or null for an empty history.
        return revisions.isEmpty() ? null : revisions.get(revisions.keySet().last()).last().getRevision();
    }

    @Override
    public FileRevision getRevision(String revision) {
        for (FileRevision r : revisions.values()) {
            if (r.getRevision().equals(revision)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Adds a revision and those it comes from (its predecessors, and the sources of its copies when
     * followCopies is set) to map, by changeset number.
     */
    public static void addFileAncestry(RevisionCache cache, TreeMultimap<Long, FileRevision> map, RevInfoKey key,
                                       boolean followCopies, boolean physicalOnly) throws DbException {
        while (key != null) {
            FileRevision revision = cache.getFileRevision(key);
            // put returns false when this revision is already in the map under its key, so a walk
            // that comes back to a revision stops instead of looping.
            if (revision == null || !map.put(order(revision), revision)) {
                return;
            }
            RevInfoKey next = revision.getPredecessor();
            if (next == null && followCopies) {
                next = revision.getCopySource() != null ? revision.getCopySource() : revision.getMoveSource();
            }
            // The revision just put stays in the map; physicalOnly only stops the walk before it
            // steps onto another path.
            if (next != null && physicalOnly && !next.getPath().equals(key.getPath())) {
                return;
            }
            key = next;
        }
    }

    private static long order(FileRevision revision) {
        // A numeric changeset id such as "1234" orders as 1234; any id that fails to parse orders
        // by the revision's date instead.
        try {
            return Long.parseLong(revision.getChangeSetId());
        } catch (NumberFormatException e) {
            return revision.getDate();
        }
    }
}
