package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.FileHistory;

/**
 * The revisions of a file of a repository, as of a point in its history.
 */
public class FisheyeFileHistoryExplorer {
    private final FileHistory history;
    private final WaybackSpec wbSpec;

    /**
     * Keeps the history and spec as given; nothing is read here.
     */
    public FisheyeFileHistoryExplorer(FileHistory history, WaybackSpec wbSpec) {
        this.history = history;
        this.wbSpec = wbSpec;
    }
}
