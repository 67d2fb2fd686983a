package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * A path of a page URL: the repository name, then the path within it ("/REPO/PATH"); empty without a repository.
 */
public class FishEyePathInfo {
    private final String repname;
    private final Path localPath;
    private RepositoryHandle handle;

    public FishEyePathInfo(String pathInfo) {
        // A null path info counts as the root, so isEmpty is true.
        Path full = new Path(pathInfo == null ? "" : pathInfo);
        // The repository name is the text before the first slash of getPath().
        repname = full.isRoot() ? null : full.getPath().split("/")[0];
        localPath = full.isRoot() ? Path.ROOT : full.getTailPath();
    }

    public boolean isEmpty() {
        return repname == null;
    }

    public String getRepname() {
        return repname;
    }

    public Path getLocalPath() {
        return localPath;
    }

    /** The repository name and path as one path. */
    public Path getFullPath() {
        // Without a repository, the full path is the root.
        return isEmpty() ? Path.ROOT : new Path(repname + "/" + localPath.getPath());
    }

    public void initEngine(RepositoryHandle handle) {
        this.handle = handle;
    }

    /** Whether the path is a directory or file of the repository's cache. */
    public boolean pathExists() throws DbException {
        // Before initEngine, or without a revision cache, no path exists.
        RevisionCache cache = handle == null ? null : handle.getRevisionCache();
        // The root of a repository with a cache always exists.
        return cache != null && (localPath.isRoot() || cache.isDir(localPath) || cache.getLatestFileRevision(localPath) != null);
    }
}
