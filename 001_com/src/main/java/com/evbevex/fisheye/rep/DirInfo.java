package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

import java.util.SortedSet;

/**
 * The listing of a directory: the names of the files and directories below it.
 */
public class DirInfo {
    private final Path path;
    private final SortedSet<String> files;
    private final SortedSet<String> dirs;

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
}
