package com.evbevex.fisheye.search;

import com.evbevex.fisheye.rep.FileRevision;

import java.util.List;

/**
 * The file revisions a search found.
 */
public class SearchResults {
    private final List<FileRevision> revisions;

    public SearchResults(List<FileRevision> revisions) {
        this.revisions = revisions;
    }

    public List<FileRevision> getRevisions() {
        return revisions;
    }

    public int getRevisionCount() {
        return revisions.size();
    }
}
