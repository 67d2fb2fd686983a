package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;

/**
 * Where an SVN repository's configured url and path lie within the SVN repository, and how the paths
 * svn log reports map to the repository's own paths.
 */
public class SvnRepositoryInfo {
    private final RepositoryConfig config;
    private final SvnScmConfig scmConfig;
    private final String base;

    public SvnRepositoryInfo(RepositoryConfig config) throws ConfigException {
        this.config = config;
        this.scmConfig = (SvnScmConfig) config.getScmConfig();
        String root = scmConfig.getRepositoryRootUrl(config);
        String url = trimSlash(scmConfig.getUrl());
        if (!url.startsWith(trimSlash(root))) {
            throw new ConfigException(url + " is not within its repository root " + root);
        }
        this.base = "/" + new Path(url.substring(trimSlash(root).length()) + "/" + scmConfig.getPath()).getPath();
    }

    public String getName() {
        return config.getName();
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return scmConfig.getPathMatcher();
    }

    /** The URL of the repository's base: the configured url and path. */
    public String getRepositoryURL() {
        String path = new Path(scmConfig.getPath()).getPath();
        return path.isEmpty() ? trimSlash(scmConfig.getUrl()) : trimSlash(scmConfig.getUrl()) + "/" + path;
    }

    public long getStartRev() {
        return scmConfig.getStartRevision();
    }

    /**
     * The repository's path of an absolute SVN path (as svn log reports it): relative to the base, starting
     * with ".." where it lies outside the base.
     */
    public Path getLocalPath(String svnPath, long revision) {
        if (svnPath == null) {
            return null;
        }
        Path path = new Path(svnPath);
        Path basePath = new Path(base);
        if (basePath.isAncestor(path)) {
            return new Path(path.getPath().substring(basePath.getPath().length()));
        }
        return new Path("../" + path.getPath());
    }

    public boolean isPathInRepo(Path path) {
        return path != null && !path.isAbove();
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
