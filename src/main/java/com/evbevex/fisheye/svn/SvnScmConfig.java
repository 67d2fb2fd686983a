package com.evbevex.fisheye.svn;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.atlassian.fisheye.svn.Svn2RepositoryEngine;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnType;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;

/**
 * The settings of an SVN repository (the svn element of a repository in config.xml).
 */
public class SvnScmConfig implements ScmConfig {
    static final int CACHE_VERSION = 1;

    private final SvnType svn;
    private final NetworkRepositorySettings networkSettings;
    private final SvnLogicalPathMatcher pathMatcher;

    /**
     * A bad symbolic rule regex fails here, through SvnLogicalPathMatcher, as ConfigException.
     */
    public SvnScmConfig(SvnType svn) throws ConfigException {
        this.svn = svn;
        this.networkSettings = new NetworkRepositorySettings(svn.getUsername(), svn.getPassword());
        this.pathMatcher = new SvnLogicalPathMatcher(svn.getSymbolic());
    }

    public String getUrl() {
        return svn.getUrl();
    }

    /** The path within the url that the repository shows, "" for all of it. */
    public String getPath() {
        return svn.isSetPath() ? svn.getPath() : "";
    }

    /** The first revision to read: the configured start revision, or 1. */
    public long getStartRevision() {
        return svn.isSetStartRevision() ? svn.getStartRevision() : 1;
    }

    /** The key of an SSH-accessed repository; none here. */
    public String getAccessKey() {
        return null;
    }

    public NetworkRepositorySettings getNetworkSettings() {
        return networkSettings;
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return pathMatcher;
    }

    @Override
    public ScmType getRepositoryType() {
        return ScmType.SVN;
    }

    @Override
    public int getSoftwareCacheVersion() {
        return CACHE_VERSION;
    }

    @Override
    public RepositoryEngine createRepositoryEngine(RepositoryConfig config, UpgradeManager upgradeManager,
                                                   IndexingContext indexingContext) {
        return new Svn2RepositoryEngine(config, indexingContext);
    }

    /** Reads the repository's root at HEAD; a failure is reported as a ConfigException. */
    @Override
    public void testConnection(RepositoryConfig config) throws ConfigException {
        getRepositoryRootUrl(config);
    }

    /** The URL of the root of the repository that the configured url lies in. */
    String getRepositoryRootUrl(RepositoryConfig config) throws ConfigException {
        // A fresh client with the configured credentials serves this one call and is disposed of
        // in finally, whether info2 succeeds or fails.
        SvnPasswordSupplier passwords = new SvnPasswordSupplier(networkSettings.getUsername(),
                networkSettings.getPassword(), config.getStatus());
        ISVNClient client = new SvnClientFactory(passwords, getUrl()).createClient();
        // An AtomicReference carries the result out because the lambda can only capture
        // effectively final locals.
        AtomicReference<String> root = new AtomicReference<String>();
        try {
            // Depth.empty asks about the url alone, not its children; the callback records the
            // root of the repository the url lies in.
            client.info2(getUrl(), Revision.HEAD, Revision.HEAD, Depth.empty, null, info -> root.set(info.getReposRootUrl()));
        } catch (ClientException e) {
            throw new ConfigException("Unable to connect to " + getUrl() + ": " + e.getMessage(), e);
        } finally {
            client.dispose();
        }
        // Null if info2 returned without calling back.
        return root.get();
    }
}
