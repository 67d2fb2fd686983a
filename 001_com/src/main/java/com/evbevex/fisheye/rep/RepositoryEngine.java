package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;

/**
 * Scans a repository into its cache and serves it.
 */
public interface RepositoryEngine {
    /** Opens the repository's cache. */
    void init() throws DbException, ConfigException;

    void setLicenseEnforcer(LicenseEnforcer licenseEnforcer);

    /** Starts scanning the repository. */
    void start() throws DbException, ConfigException;

    /** Stops scanning and closes the cache. */
    void stop();

    String getName();

    RepositoryStatus getStatus();

    RepositoryConfig getRepositoryConfig();

    IndexingContext getIndexingContext();

    default RepositoryConfig getCfg() {
        return getRepositoryConfig();
    }

    default String getDisplayName() {
        return getCfg().getDisplayName() == null ? getName() : getCfg().getDisplayName();
    }

    /** The repository's cache, or null when the engine serves none. */
    default RevisionCache getRevisionCache() {
        return this instanceof RepositoryHandle.RevisionCacheSource ? ((RepositoryHandle.RevisionCacheSource) this).getCache() : null;
    }
}
