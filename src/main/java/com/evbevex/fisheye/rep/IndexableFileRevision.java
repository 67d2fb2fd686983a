package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * What the search indexes record of a file revision.
 */
public interface IndexableFileRevision {
    /**
     * The path the indexes record the revision under.
     */
    Path getPath();

    String getChangeSetId();

    long getDate();
}
