package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * Revisions of one path of a source, to be added to a review.
 */
public class CrucibleRevisionData {
    private final String source;
    private final String path;
    private final List<String> revisions;

    public CrucibleRevisionData(String source, String path, List<String> revisions) {
        this.source = source;
        this.path = path;
        // The list is kept as passed, not copied. Later changes the caller makes to it change this
        // object's revisions.
        this.revisions = revisions;
    }

    public String getSource() {
        return source;
    }

    public String getPath() {
        return path;
    }

    public List<String> getRevisions() {
        return revisions;
    }
}
