package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryEngine;

/**
 * Browses a repository's directories from a path, as a wayback spec sees them.
 */
public class FisheyeRepositoryExplorer {
    private final RepositoryEngine engine;
    private final Path path;

    public FisheyeRepositoryExplorer(RepositoryEngine engine, Path path, WaybackSpec waybackSpec, CookiePreferences preferences) {
        this.engine = engine;
        this.path = path;
    }

    /**
     * The engine that the directories are read from.
     */
    public RepositoryEngine getEngine() {
        return engine;
    }

    public Path getPath() {
        return path;
    }
}
