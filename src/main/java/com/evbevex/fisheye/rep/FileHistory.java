package com.evbevex.fisheye.rep;

import java.util.List;

/**
 * The revisions of a path, oldest first.
 */
public interface FileHistory {
    /**
     * Every revision of the path; see getHead for the newest one.
     */
    List<FileRevision> getRevisions();

    /** The newest revision's number, or null when there is none. */
    String getHead();

    /** The revision of that number, or null. */
    FileRevision getRevision(String revision);
}
