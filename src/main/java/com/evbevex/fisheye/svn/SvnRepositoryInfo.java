package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.evbevex.fisheye.config.ConfigException;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Where an SVN repository's configured url and path lie within the SVN repository, and how the paths
 * svn log reports map to the repository's own paths.
 */
public class SvnRepositoryInfo {
    private final RepositoryConfig config;
    private final SvnScmConfig scmConfig;
    private final String base;
    private final String root;

    public SvnRepositoryInfo(RepositoryConfig config) throws ConfigException {
        this.config = config;
        this.scmConfig = (SvnScmConfig) config.getScmConfig();
        // Reading the root contacts the server at HEAD, so construction fails with ConfigException
        // when it cannot be reached.
        String root = scmConfig.getRepositoryRootUrl(config);
        this.root = trimSlash(root);
        String url = trimSlash(scmConfig.getUrl());
        // Root and url are compared with one trailing slash removed; a url that does not start
        // with the root fails construction.
        if (!url.startsWith(trimSlash(root))) {
            throw new ConfigException(url + " is not within its repository root " + root);
        }
        // base is the part of url below the root joined with the configured path, as an absolute
        // SVN path.
        this.base = "/" + new Path(url.substring(trimSlash(root).length()) + "/" + scmConfig.getPath()).getPath();
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    /** SVN paths are case sensitive. */
    public boolean isCaseSensitive() {
        return true;
    }

    /** The charset of text files that name none. */
    public Charset getDefaultCharset() {
        return StandardCharsets.UTF_8;
    }

    /** The URL of the root of the SVN repository. */
    public String getRepositoryRoot() {
        return root;
    }

    /** The URL of a path of the repository (relative to its base). */
    public String getPathURL(Path path, long revision) {
        String p = new Path(base + "/" + path.getPath()).getPath();
        // An empty path maps to the root itself, with no trailing "/"; the revision is not part of
        // the URL.
        return p.isEmpty() ? root : root + "/" + encode(p);
    }

    private static String encode(String path) {
        StringBuilder sb = new StringBuilder();
        for (String name : path.split("/")) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            // Each name is percent-encoded as UTF-8; URLEncoder writes a space as "+", which is
            // turned into "%20" because "+" in a URL path is literal. E.g. "my file" becomes
            // "my%20file", while "a+b" becomes "a%2Bb".
            sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** The root URL the log of revisions up to revision is read from. */
    public String getRepositoryRoot(long revision) {
        // The revision is ignored: this is always the base URL (configured url and path), not the
        // SVN repository root.
        return getRepositoryURL();
    }

    /** The absolute SVN path of the repository's base. */
    public String getRepositoryBase(long revision) {
        // The revision is ignored; the base never changes.
        return base;
    }

    /** Whether the base path's own history (before a copy) is followed; it is not. */
    public boolean isFollowBaseHistory() {
        return false;
    }

    /** Nothing to fill in: the base path's history is not followed. */
    public void fillInRepositoryBasePathHistory(SvnThrottledClient client) {
    }

    public ImportMode getImportMode() {
        return ImportMode.NO_IMPORT;
    }

    public String getRepositoryName() {
        return config.getName();
    }

    public boolean isPathInRepo(Path path, long revision) {
        return isPathInRepo(path);
    }

    public boolean isPathInRepo(String svnPath, long revision) {
        return isPathInRepo(getLocalPath(svnPath, revision));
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
            // Inside the base, the path is cut to what follows the base.
            return new Path(path.getPath().substring(basePath.getPath().length()));
        }
        // The "../" prefix marks paths outside the base; isPathInRepo relies on isAbove to exclude
        // them.
        return new Path("../" + path.getPath());
    }

    public boolean isPathInRepo(Path path) {
        return path != null && !path.isAbove();
    }

    private static String trimSlash(String s) {
        // Removes at most one trailing "/"; e.g. "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
