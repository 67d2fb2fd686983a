/*
 * Records one repository path with the directory listing and file listing for it, both read from
 * the engine's revision cache when the object is built.
 */
package com.atlassian.crucible.explorers;

import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;

/**
 * A directory of a repository, for picking files of it for a review.
 */
public class RepositoryRepositoryExplorer implements RepositoryExplorer {
    private final Path path;
    private final Path[] dirs;
    private final Path[] files;

    /**
     * The two listings are read in turn; a DbException from either aborts construction, so no
     * partly filled explorer is returned.
     */
    public RepositoryRepositoryExplorer(ContentManager contentManager, RepositorySource source, RepositoryEngine engine,
                                        Path path, WaybackSpec wbSpec, CookiePreferences userPreferences)
            throws DbException {
        this.path = path;
        this.dirs = engine.getRevisionCache().listDirs(path);
        this.files = engine.getRevisionCache().listFiles(path);
    }
}
