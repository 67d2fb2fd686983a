package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.search.SearchManager;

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
        // Falls back to the repository name when the configuration gives no display name.
        return getCfg().getDisplayName() == null ? getName() : getCfg().getDisplayName();
    }

    /** The repository's cache, null while it is not open. */
    RevisionCache<? extends ChangeSet> getRevisionCache();

    /** Runs EyeQL queries on the repository's cache. */
    SearchManager getSearchManager();

    /** The address, below the server's, of a file revision of the repository. */
    default String getLink(RevInfoKey key) {
        // For name "core", a path reading src/A.java and revision "12", this gives
        // "/browse/core/src/A.java?r=12". No part is URL-encoded.
        return "/browse/" + getName() + "/" + key.getPath().getPath() + "?r=" + key.getRev();
    }

    /** A revision as the repository shows it. */
    default String getDisplayRevision(String revision) {
        // Returns the revision unchanged unless an engine overrides it.
        return revision;
    }
}
