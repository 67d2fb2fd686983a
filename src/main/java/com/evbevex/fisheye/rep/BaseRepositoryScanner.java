/*
 * Drives the periodic scan of one repository on a daemon thread. start stores the cache and starts
 * a thread that calls the subclass's doSlurpTransaction, then sleeps for POLL_PERIOD, repeating
 * until interrupted; join interrupts that thread and waits for it. Exceptions from a transaction
 * are logged and put into the repository status, unless they come from a requested stop, and the
 * loop carries on. Subclasses reach the shared indexers, status, name and config through the
 * protected getters.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.csindex.BranchCrossRepoIndexer;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.PathCrossRepoIndexer;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.util.Timer;

/**
 * Runs the scan of a repository in a thread of its own: a slurp transaction, then a wait of the poll period,
 * until the repository is stopped.
 */
public abstract class BaseRepositoryScanner<C extends BaseRevisionCache<?, ?, ?>> {
    /**
     * One minute, in milliseconds, from the end of one slurp transaction to the start of the next.
     */
    private static final long POLL_PERIOD = 60000;

    protected final RepositoryConfig repositoryConfig;
    private final RepositoryEngine engine;
    private final CommonIndexer indexer = new CommonIndexer();
    private final ChangesetIndexer changesetIndexer = new ChangesetIndexer();
    private final PathCrossRepoIndexer pathCrossRepoIndexer = new PathCrossRepoIndexer();
    private final BranchCrossRepoIndexer branchCrossRepoIndexer = new BranchCrossRepoIndexer();
    private C cache;
    private Thread thread;
    /**
     * Set by setLicensePolicyReached and cleared by clearLicensePolicyReached; volatile makes the
     * latest write visible across threads.
     */
    private volatile LicensePolicyException licensePolicyException;

    protected BaseRepositoryScanner(RepositoryEngine engine) {
        this.engine = engine;
        this.repositoryConfig = engine.getRepositoryConfig();
    }

    protected abstract void doSlurpTransaction(boolean updateOccurred) throws DbException, ConfigException;

    public abstract void stop();

    /** Starts scanning into the cache. */
    public void start(C cache) throws DbException, ConfigException {
        // The cache is assigned before the thread starts, so the scan thread sees it, and
        // notifyUpdate depends on it.
        this.cache = cache;
        thread = new Thread(this::scan, "scanner-" + getRepoName());
        // Being a daemon, the thread does not keep the JVM alive if join is never called.
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the scan thread (after a stop was requested on the status) and waits for it. */
    public void join() throws InterruptedException {
        if (thread != null) {
            // An interrupt during sleep ends the loop at once. An interrupt during a transaction
            // leaves the flag set, so the next sleep throws straight away, unless the transaction
            // clears it. join therefore returns after the current transaction finishes.
            thread.interrupt();
            thread.join();
        }
    }

    private void scan() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                doSlurpTransaction(false);
            } catch (Exception e) {
                if (!isUserInitiatedException(e)) {
                    handleSlurpException(e);
                }
            }
            try {
                Thread.sleep(POLL_PERIOD);
            } catch (InterruptedException e) {
                // Sleep's InterruptedException clears the interrupt flag, so the loop must be left
                // here; going round again would sleep again instead of stopping.
                return;
            }
        }
    }

    public C getCache() {
        return cache;
    }

    public RepositoryConfig getRepositoryConfig() {
        return repositoryConfig;
    }

    public RepositoryStatus getStatus() {
        return engine.getStatus();
    }

    public String getRepoName() {
        return engine.getName();
    }

    /** The repository has no pause switch here: a scan runs unless stopped. */
    protected void updatePauseStatus() {
    }

    protected boolean isUserInitiatedException(Exception e) {
        // Only the exception and its direct cause are checked, so a stop wrapped two levels deep
        // is handled as an error.
        return e instanceof RepositoryStatus.StopRequestedException
                || e.getCause() instanceof RepositoryStatus.StopRequestedException;
    }

    protected void handleSlurpException(Exception e) {
        Logs.APP_LOG.error("Problem processing revisions from repository " + getRepoName() + ": " + e.getMessage(), e);
        getStatus().setMessage("Error: " + e.getMessage());
    }

    protected void setLicensePolicyReached(LicensePolicyException e) {
        licensePolicyException = e;
        Logs.APP_LOG.warn("Repository " + getRepoName() + " is not scanned further: " + e.getMessage());
    }

    protected void clearLicensePolicyReached() {
        licensePolicyException = null;
    }

    protected void notifyUpdate() {
        // Requires start to have run; until then cache is null.
        cache.getEventMulticaster().cacheUpdated();
    }

    protected CommonIndexer getIndexer() {
        return indexer;
    }

    protected ChangesetIndexer getChangesetIndexer() {
        return changesetIndexer;
    }

    protected PathCrossRepoIndexer getPathCrossRepoIndexer() {
        return pathCrossRepoIndexer;
    }

    protected BranchCrossRepoIndexer getBranchCrossRepoIndexer() {
        return branchCrossRepoIndexer;
    }

    protected SvnLogicalPathMatcher getPathMatcher() {
        // The cast requires a Subversion SCM config; any other config type raises
        // ClassCastException.
        return ((SvnScmConfig) repositoryConfig.getScmConfig()).getPathMatcher();
    }

    protected Timer startIndexingTimer(long start, long end) {
        getStatus().setMessage("Indexing changesets " + start + " to " + end);
        // For start 100 and end 199 the status reads "Indexing changesets 100 to 199", and the
        // timer gets the same text plus " of " and the repository name. stopIndexingTimer later
        // ends it with a changeset count.
        return new Timer("Indexing changesets " + start + " to " + end + " of " + getRepoName());
    }

    protected void stopIndexingTimer(Timer timer, int count) {
        timer.end(count + " changesets");
    }

    protected void setStatusReindexingChangesets(long from, long to) {
        getStatus().setMessage("Reindexing changesets " + from + " to " + to);
    }
}
