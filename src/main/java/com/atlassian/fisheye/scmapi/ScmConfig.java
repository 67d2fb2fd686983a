/*
 * Declares what each kind of repository must supply: its type, a check of its settings, an engine
 * that reads a configured repository, and a version number.
 */
package com.atlassian.fisheye.scmapi;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;

/**
 * The settings of one kind of repository, and how to read it.
 */
public interface ScmConfig {
    /**
     * Builds the engine from the repository's settings, the upgrade manager and the indexing
     * context; it fails with DbException or ConfigException.
     */
    RepositoryEngine createRepositoryEngine(RepositoryConfig config, UpgradeManager upgradeManager,
                                            IndexingContext indexingContext) throws DbException, ConfigException;

    ScmType getRepositoryType();

    /**
     * Reports a failed check by throwing ConfigException.
     */
    void testConnection(RepositoryConfig config) throws ConfigException;

    int getSoftwareCacheVersion();
}
