package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * Which revision a run of blamed lines comes from.
 */
public interface BlameInfo {
    /**
     * Revisions and changeset ids are strings, in the repository's own form.
     */
    String getRevision();

    String getChangeSetId();

    Path getPath();

    String getAuthor();
}
