/*
 * Ties one SVN repository's configuration to its cache, client pool and scanner. init builds the
 * repository info and a throttled client pool with a password supplier. It also replaces the cache
 * folder when the config calls it invalid, then opens the InfinityDB store and the Lucene indexes.
 * start builds Svn2Cache over those handles and starts the scanner with it. stop requests a stop,
 * waits for the scanner, commits and closes. Calls must come as init, setLicenseEnforcer, then
 * start, because start hands the enforcer and init's handles to the cache; getCache and
 * getRevisionCache return null until start has run.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnPasswordSupplier;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.util.Throttle;

import java.io.File;
import java.io.IOException;

/**
 * An SVN repository of config.xml: its cache (store and indexes in the repository's cache folder), its
 * clients and its scanner.
 */
public class Svn2RepositoryEngine implements RepositoryEngine, RepositoryHandle.RevisionCacheSource {
    private static final long CLIENT_TIMEOUT = 600000;
    private static final long POLL_PERIOD = 60000;

    private final RepositoryConfig config;
    private final IndexingContext indexingContext;
    private SvnRepositoryInfo repositoryInfo;
    private Svn2ClientPool clientPool;
    private InfinityDbHandle dbh;
    private LuceneIndexes luceneIndexes;
    private LicenseEnforcer licenseEnforcer;
    private Svn2Cache cache;
    private Svn2Scanner scanner;

    public Svn2RepositoryEngine(RepositoryConfig config, IndexingContext indexingContext) {
        this.config = config;
        this.indexingContext = indexingContext;
    }

    @Override
    public void init() throws DbException, ConfigException {
        repositoryInfo = new SvnRepositoryInfo(config);
        SvnScmConfig scmConfig = (SvnScmConfig) config.getScmConfig();
        SvnPasswordSupplier passwords = new SvnPasswordSupplier(scmConfig.getNetworkSettings().getUsername(),
                scmConfig.getNetworkSettings().getPassword(), config.getStatus());
        clientPool = new Svn2ClientPool(getName(), new Throttle(),
                new SvnClientFactory(passwords, repositoryInfo.getRepositoryURL()), CLIENT_TIMEOUT);
        try {
            // When the config reports the cache invalid, a new one is created first, so the store
            // and indexes below open in it.
            if (!config.isCacheValid()) {
                config.createNewCache();
            }
            // The revision store is the file data.bin in the revision cache folder, while the
            // Lucene indexes live in the cache folder itself; an IOException from either becomes a
            // DbException naming the repository.
            dbh = new InfinityDbHandle(new File(config.getRevCacheDir(), "data.bin"));
            luceneIndexes = new LuceneIndexes(config.getCacheDir(), config.getMasterAnalyzer());
        } catch (IOException e) {
            throw new DbException("Unable to open the cache of repository " + getName(), e);
        }
    }

    @Override
    public void setLicenseEnforcer(LicenseEnforcer licenseEnforcer) {
        this.licenseEnforcer = licenseEnforcer;
    }

    @Override
    public void start() throws DbException, ConfigException {
        // The cache is built here rather than in init so that it receives the license enforcer set
        // after init; it shares the pool's clients and the store and index handles opened by init.
        cache = new Svn2Cache(0, config.getSoftwareCacheVersion(), dbh, new LuceneConnection<LuceneIndexes>(luceneIndexes),
                licenseEnforcer, indexingContext, repositoryInfo, clientPool);
        scanner = new Svn2Scanner(this);
        scanner.start(cache);
    }

    @Override
    public void stop() {
        // The stop request goes out first, so that work polling this shared status, such as the
        // log walks, can end before join waits for the scanner.
        getStatus().requestStop();
        try {
            if (scanner != null) {
                scanner.join();
            }
            // Pending cache work is committed only after the scanner has ended, then the store and
            // indexes are closed. An interrupt while waiting skips the commit and both closes and
            // restores the thread's interrupt flag.
            if (cache != null) {
                cache.commit();
            }
            dbh.close();
            luceneIndexes.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | DbException e) {
            // Close failures are logged rather than thrown, so stop always returns normally.
            Logs.APP_LOG.warn("Problem closing the cache of repository " + getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public RepositoryStatus getStatus() {
        return config.getStatus();
    }

    @Override
    public RepositoryConfig getRepositoryConfig() {
        return config;
    }

    @Override
    public IndexingContext getIndexingContext() {
        return indexingContext;
    }

    public SvnRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public Svn2ClientPool getClientPool() {
        return clientPool;
    }

    public long getPollPeriod() {
        return POLL_PERIOD;
    }

    @Override
    public Svn2Cache getCache() {
        return cache;
    }

    @Override
    public Svn2Cache getRevisionCache() {
        return cache;
    }

    @Override
    public SearchManager getSearchManager() {
        // Each call builds a new SearchManager over the cache as it is at that moment.
        return new SearchManager(cache);
    }

    public LuceneIndexes getLuceneIndexes() {
        return luceneIndexes;
    }
}
