package com.evbevex.fisheye.rep;

import java.util.List;

/**
 * The revisions of a path, oldest first.
 */
public interface FileHistory {
    List<FileRevision> getRevisions();
}
