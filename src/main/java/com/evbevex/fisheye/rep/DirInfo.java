package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.RevisionDateRange;

import java.util.SortedSet;

/**
 * The listing of a directory: the names of the files and directories below it.
 */
public class DirInfo {
    private final Path path;
    private final SortedSet<String> files;
    private final SortedSet<String> dirs;
    /**
     * Each listing gets its own range, which is empty until something fills it.
     */
    private final RevisionDateRange subTreeDateRange = new RevisionDateRange();

    /**
     * The sets are kept as given, not copied, so later changes to them show in this listing.
     */
    public DirInfo(Path path, SortedSet<String> files, SortedSet<String> dirs) {
        this.path = path;
        this.files = files;
        this.dirs = dirs;
    }

    public Path getPath() {
        return path;
    }

    public SortedSet<String> getFiles() {
        return files;
    }

    public SortedSet<String> getDirs() {
        return dirs;
    }

    /** The dates of the revisions below the directory; empty when not known. */
    public RevisionDateRange getSubTreeDateRange() {
        return subTreeDateRange;
    }
}
