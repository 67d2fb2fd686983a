/*
 * Scans a Subversion repository into the local cache in repeated slurp passes, each limited by a
 * poll-period time budget. Each pass reads log entries for revisions not yet scanned, in blocks,
 * and turns each change path into a file revision linked to its predecessor or copy source. It
 * then stores and indexes a changeset per revision and advances the PHASE1_SLURP scan property
 * after each committed block; infill and wrap-up processors run while budget remains. Shared
 * mutable state is the per-changeset message context, the initial indexing target that decides
 * when the initial scan is reported complete, and the one-time validation flag. Pool clients are
 * returned in finally blocks, and database work runs inside write-locked tasks whose checked
 * exceptions are wrapped, then unwrapped at the lock boundary.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.event.ChangesetsIndexedEvent;
import com.atlassian.fisheye.event.InitialRepositoryScanCompleteEventImpl;
import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.util.IndexingStats;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.BaseRepositoryScanner;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.RepositoryWalker;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnConstants;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnRepositoryTester;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.util.ReversedLongSortedSet;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.evbevex.obfuscate.idb.ac;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * The type argument makes getCache return the Subversion cache, whose changeset and file revision
 * DAOs every method here reads and writes.
 */
public class Svn2Scanner extends BaseRepositoryScanner<Svn2Cache> {
    private final Svn2RepositoryEngine engine;
    private final SvnRepositoryInfo repositoryInfo;
    private final Svn2ClientPool clientPool;

    private final IndexingContext indexingContext;
    private final Svn2Infill2Processor infillProcessor;

    /**
     * Milliseconds. Each slurp pass computes its deadline as now plus this value, and the
     * constructor substitutes 60000 when the engine reports 0.
     */
    private long pollPeriod;

    /**
     * Lower bound for determineBlockSize, so a small repository is still fetched in blocks of at
     * least 100 revisions rather than tiny ones.
     */
    private static final int MIN_BLOCK_SIZE = 100;
    /**
     * determineBlockSize divides the known total by this count, aiming to split an initial scan
     * into about five log requests.
     */
    private static final int TARGET_NUM_BLOCKS = 5;

    /**
     * Rebuilt for each processed changeset, or for the synthetic import, and set back to null in
     * processChangeset's finally block. The process* helpers, createChangeset and copyTree all
     * read it, so they may only run while a context is set.
     */
    private Svn2MessageContext context;
    private final Svn2WrapUpProcessor wrapUpProcessor;
    private final Svn2AncestryProcessor ancestryProcessor;
    /**
     * SVN id of the changeset during slurp phase1 at the end of which we're going to set
     * the INITIAL_SCANNED flag.
     */
    private long initialIndexingTarget;


    /**
     * Set only after validateRepository returns normally. A failed connection test leaves it
     * false, so the next unpaused slurp tests the connection again.
     */
    private boolean validated = false;

    /**
     * Builds the three follow-on processors from the same engine, then borrows one client to fill
     * in the base path history. The client goes back to the pool even if that call throws.
     */
    protected Svn2Scanner(Svn2RepositoryEngine engine) throws ConfigException {
        super(engine);
        this.engine = engine;
        this.repositoryInfo = engine.getRepositoryInfo();
        this.clientPool = engine.getClientPool();

        indexingContext = engine.getIndexingContext();
        pollPeriod = engine.getPollPeriod();
        // Zero is treated as unset and replaced by a one-minute budget, since a zero budget would
        // give infill and wrap-up no time at all.
        if (pollPeriod == 0) {
            pollPeriod = 60000;

        }
        wrapUpProcessor = new Svn2WrapUpProcessor(engine);
        ancestryProcessor = new Svn2AncestryProcessor(engine, false);
        infillProcessor = new Svn2Infill2Processor(engine);

        SvnThrottledClient client = clientPool.allocateClient();
        try {
            repositoryInfo.fillInRepositoryBasePathHistory(client);
        } finally {
            clientPool.returnClient(client);
        }
    }

    /**
     * Adds nothing to the base class start; the cache passed here is what getCache returns
     * afterwards.
     */
    public void start(Svn2Cache cache) throws DbException, ConfigException {
        super.start(cache);
    }

    /**
     * Runs a connection test with the configured access key on a borrowed client. Any failure
     * propagates as the tester's exception, and the client is returned either way.
     */
    protected void validateRepository() throws ConfigException {
        SvnScmConfig svnConfig = (SvnScmConfig) getRepositoryConfig().getScmConfig();

        SvnThrottledClient client = clientPool.allocateClient();
        try {
            SvnRepositoryTester tester = new SvnRepositoryTester(client, repositoryInfo, svnConfig.getAccessKey());
            tester.testConnection();
        } finally {
            clientPool.returnClient(client);
        }
    }

    /**
     * Reports that no local clone was updated; this scanner reads revisions through the client
     * pool instead.
     */
    protected boolean updateLocalRepoClone() throws ConfigException {
        return false;
    }

    /**
     * Inside one write-locked task, drops every stored changeset back to SCANNED state, regardless
     * of how far it had progressed.
     */
    protected void resetScmMetaData() throws DbException {
        final SvnChangeSetDAO changesetDAO = getCache().getChangeSetDAO();

        getCache().withDbWriteLock(100, new DbTask<Void>() {
            public Void perform(ac itemSpace) {
                for (SvnChangeSet changeSet : changesetDAO.getChangeSets()) {
                    changesetDAO.setIndexingState(changeSet.getId(), ChangeSetIndexingState.SCANNED);
                }
                return null;
            }
        });
    }

    public void stop() {
    }

    /**
     * Delegates to a fresh rescan processor built from this scanner's cache, pool and indexers.
     * Both bounds are parsed with Long.parseLong, so non-numeric input throws
     * NumberFormatException before any rescan starts.
     */
    public String updateRevisions(String start, String end) throws RepositoryClientException, DbException, LicensePolicyException {
        Svn2RescanProcessor rescanProcessor = new Svn2RescanProcessor(getCache(), clientPool, repositoryInfo,
                getIndexer(), getChangesetIndexer(), getPathCrossRepoIndexer(), getBranchCrossRepoIndexer(), getStatus());

        return rescanProcessor.updateChangesets(Long.parseLong(start), Long.parseLong(end));
    }

    /**
     * Checks for a stop request and refreshes pause state first. A paused repository skips the
     * whole pass, and any exception that is not user-initiated goes to handleSlurpException
     * instead of propagating.
     */
    protected void doSlurpTransaction(boolean updateOccurred) throws DbException, ConfigException
    {
        try {
            getStatus().throwOnStopRequested();
            updatePauseStatus();
            if (!getStatus().isPaused()) {
                Logs.APP_LOG.info("Starting slurp of " + RepositoryUtil.formatRepository(getRepoName(), repositoryConfig.getDisplayName()));

                if (!validated) {
                    validateRepository();
                    validated = true;
                }

                slurpRepository();
                getStatus().setMessage(" ");
            }

        } catch (Exception e) {
            if (!isUserInitiatedException(e)) {
                handleSlurpException(e);
            }
        }
    }

    /**
     * The deadline is fixed before the changeset scan, so scan, infill and wrap-up share one
     * budget. For example, with a 60000 ms period and a scan that takes 70 s, both later phases
     * are skipped in this pass.
     */
    private void slurpRepository() throws RepositoryClientException, IOException {
        final long timeLimitMillis = System.currentTimeMillis() + pollPeriod;
        final RepositoryStatus status = getStatus();
        try {
            Svn2Cache cache = getCache();
            // A nonzero COUNT_EMPTY_FLAG requests a one-time recount of empty changesets.
            // upgradeCountEmptyChangesets resets the flag to 0 when it succeeds, so later passes
            // skip this step.
            if (cache.getScanProperty(CommonProperties.COUNT_EMPTY_FLAG.value, 0L) != 0) {
                status.setUpgrading(true);
                upgradeCountEmptyChangesets();
            }
            status.setUpgrading(false);

            // The event is published only when the scan reached its block loop, not when the
            // repository was empty or had no new revisions.
            boolean newChangesetsScanned = doChangesetScan();
            if (newChangesetsScanned) {
                indexingContext.getEventPublisher().publish(new ChangesetsIndexedEvent(getRepoName()));
            }
            long lastCSID = cache.getChangeSetDAO().getLastCsid();

            // -1 means no changeset has been stored yet, so there is nothing to infill or wrap up.
            if (lastCSID == -1)
                return;

            if (System.currentTimeMillis() < timeLimitMillis) {
                infillRepository(timeLimitMillis);
            }

            if (System.currentTimeMillis() < timeLimitMillis) {
                wrapupRepository(timeLimitMillis, status, cache, lastCSID);
            }

        } catch (LicensePolicyException e) {
            // A license limit stops this pass without propagating; the flag it sets is cleared
            // again in processChangesetBlock once a block is stored successfully.
            setLicensePolicyReached(e);

        }
        status.setMessage("");
    }

    @VisibleForTesting
    protected void infillRepository(long timeLimitMillis) throws RepositoryClientException, IOException, LicensePolicyException {
        infillProcessor.process(timeLimitMillis);
    }

    @VisibleForTesting
    protected void wrapupRepository(long timeLimitMillis, RepositoryStatus status, Svn2Cache cache, long lastCSID) {
        long lastWrapped = wrapUpProcessor.process(timeLimitMillis, initialIndexingTarget);
        if (lastWrapped != -1 && lastWrapped >= lastCSID) {
            status.setIndexingUpToDate(true);
            notifyUpdate();
            IndexingStats stats = new IndexingStats();
            stats.addStats(cache.getIndexingStats());
            stats.addStats(clientPool.getIndexingStats());
            stats.dump();
        }
    }


    /**
     * Chooses the revisions to fetch in one of two ways. With no PHASE1_SLURP property it lists
     * every revision from the effective start and records the initial target; otherwise it lists
     * revisions after the last committed one. It returns false when there is nothing to fetch, and
     * true once the block loop has run. The loop also returns true when an incremental listing
     * comes back empty.
     */
    private boolean doChangesetScan() throws RepositoryClientException, LicensePolicyException {
        final SvnThrottledClient client = clientPool.allocateClient();
        try {
            final RepositoryStatus status = getStatus();
            Svn2RepositoryClient repoClient = new Svn2RepositoryClient(repositoryInfo, status, client);
            Svn2Cache cache = getCache();

            long latestRevision = repoClient.getLatestRevision();
            cache.setLatestRevision(latestRevision);

            SortedIntSet changesetIds;
            // PHASE1_SLURP is written only after a block, or the initial import, has been
            // committed, so its absence marks a repository that has never been scanned.
            if (!cache.hasScanProperty(CommonProperties.PHASE1_SLURP.value)) {
                // new repository
                engine.getStatus().setMessage("Obtaining initial changeset list");
                Svn2EffectiveStartRevision indexInfo = getEffectiveStartRevision(repoClient);

                if (repoClient.isEmptyRepo()) {
                    status.setTotalChangesets(0);
                    return false;
                }

                changesetIds = repoClient.getChangesetIds(indexInfo.getEffectiveStartRevision());

                status.setTotalChangesets(changesetIds.cardinality());
                // prevSetBit from Integer.MAX_VALUE yields the highest listed revision. Reaching
                // it marks the end of the initial scan, and it is persisted through
                // setInitialIndexingTarget.
                setInitialIndexingTarget(changesetIds.prevSetBit(Integer.MAX_VALUE));
                if (changesetIds.cardinality() == 0) {
                    return false;
                }

                // When indexing starts after the first revision and tags are excluded, the tree as
                // it stood just before the start revision is recorded as one synthetic changeset,
                // so that later changes have predecessors.
                if (indexInfo.isIndexingFromMiddleOfTheHistory() && repositoryInfo.getImportMode() == ImportMode.IMPORT_WITHOUT_TAGS) {
                    doInitialImport(client, indexInfo.getEffectiveStartRevision());
                }
            } else {
                engine.getStatus().setMessage("Obtaining changeset list");
                initialIndexingTarget = cache.getScanProperty(CommonProperties.INITIAL_INDEX_TARGET.value, -1L);


                // A full listing is fetched again only when it is needed: when the target was
                // never persisted, or when the initial indexing is still running but the in-memory
                // total is unknown (-1), as with a fresh status.
                if (initialIndexingTarget == -1 || (!status.isInitialIndexingComplete() && status.getTotalChangesets() == -1)) {
                    Svn2EffectiveStartRevision indexInfo = getEffectiveStartRevision(repoClient);

                    SortedIntSet allChangesets = repoClient.getChangesetIds(indexInfo.getEffectiveStartRevision());
                    if (!status.isInitialIndexingComplete() && status.getTotalChangesets() == -1) {
                        status.setTotalChangesets(allChangesets.cardinality());
                    }

                    if (initialIndexingTarget == -1) {
                        setInitialIndexingTarget(allChangesets.prevSetBit(Integer.MAX_VALUE));
                    }
                }
                // Once initial indexing is done the total no longer applies; -1 also makes
                // determineBlockSize fall back to the batch changeset limit.
                if (status.isInitialIndexingComplete()) {
                    // invalidate the total estimate once the initial indexing is done
                    status.setTotalChangesets(-1);
                }

                // Resumes one past the last committed revision. For example, with PHASE1_SLURP at
                // 500 and latest revision 500, the start is 501, which is past the latest
                // revision, so nothing is fetched.
                long startRevision = cache.getScanProperty(CommonProperties.PHASE1_SLURP.value, 0L) + 1;
                if (startRevision > latestRevision) {
                    return false;
                }

                changesetIds = repoClient.getChangesetIds(startRevision);
            }


            // Computed once per scan, from the total set above.
            int blockSize = determineBlockSize();

            cache.setLatestRevision(latestRevision);

            final List<SvnLogMessage> messages = new ArrayList<SvnLogMessage>();
            final AtomicReference<SvnLogMessage> lastMessage = new AtomicReference<SvnLogMessage>();

            // Every revision delivered by the callback is cleared from the set, so the loop ends
            // when all listed revisions have been received. Revisions the log does not return make
            // the guard below throw.
            while (changesetIds.cardinality() != 0) {
                messages.clear();
                int blockStart = changesetIds.nextSetBit(0);
                // The block runs from the lowest remaining revision to the blockSize-th remaining
                // one, or to the highest remaining one when fewer are left.
                int blockEnd = getBlockEnd(changesetIds, blockSize);

                Revision startRev = new Revision.Number(blockStart);
                Revision endRev = new Revision.Number(blockEnd);

                int startCardinality = changesetIds.cardinality();
                try {
                    client.setFailOnTimeout(false);
                    List<RevisionRange> revRanges = Svn2Utils.createRevisionRange(startRev, endRev);
                    // The log is read at the repository root as it stood at blockEnd, pegged at
                    // endRev. It stops on copy unless base history is followed, discovers changed
                    // paths, excludes merged revisions, fetches the standard revprops and applies
                    // no entry limit.
                    client.logMessages(repositoryInfo.getRepositoryRoot(blockEnd), endRev, revRanges,
                            !repositoryInfo.isFollowBaseHistory(), true, false, SvnConstants.STD_REVPROPS,
                            0L, new LogMessageCallback() {
                        private int messageCount = 0;

                        public void singleMessage(Set<ChangePath> changePaths, long revision, Map<String, byte[]> revProps, boolean hasChildren) {

                            status.throwOnStopRequested();
                            // Revision 0 never becomes a changeset.
                            if (revision == 0) {
                                return;
                            }

                            SvnLogMessage message = new SvnLogMessage(changePaths, revision, revProps);
                            lastMessage.set(message);

                            messages.add(message);
                            messageCount += message.getNumChangePaths();

                            // Clearing the bit is what moves the next block's start past this
                            // revision.
                            changesetIds.clear((int) revision);
                            // Ends the log request early once the accumulated change-path count
                            // reaches the pipeline path limit; undelivered revisions of the block
                            // stay in the set and begin the next block. For example, with a limit
                            // of 1000, revisions carrying 600 and 500 paths stop the request after
                            // the second one (1100 paths).
                            if (messageCount >= FishEyeSysProps.PIPELINE_BATCH_PATHLIMIT) {
                                throw new SvnThrottledClient.BreakException();
                            }
                        }
                    });
                } catch (RuntimeWrappedException e) {
                    // Exceptions wrapped inside the callback, such as a stop request, are
                    // unwrapped here: the two declared types are rethrown as themselves, and any
                    // other cause becomes a RepositoryClientException.
                    e.rethrowCause(RepositoryClientException.class);
                    e.rethrowCause(LicensePolicyException.class);
                    throw new RepositoryClientException(e.getCause());
                }

                // An early break still leaves the received messages here, so they are stored
                // before the next block is requested.
                if (!messages.isEmpty()) {
                    processChangesetBlock(messages);
                }

                // If a whole request delivered no listed revision, looping again would repeat the
                // same request forever, so the scan fails instead.
                if (startCardinality == changesetIds.cardinality()) {
                    throw new RepositoryClientException("No changesets were processed from " + startRev + " to " + endRev);
                }
            }
        } finally {
            clientPool.returnClient(client);
        }
        return true;
    }

    /**
     * Persists the target under a write lock before updating the field, so a restart reads the
     * same target from the scan properties.
     */
    private void setInitialIndexingTarget(final long targetRevision) {
        getCache().withDbWriteLock(100, new DbTask<Object>() {
            public Void perform(ac itemSpace) {
                getCache().setScanProperty(CommonProperties.INITIAL_INDEX_TARGET.value, targetRevision);
                return null;
            }
        });
        initialIndexingTarget = targetRevision;
    }

    /**
     * With a known total, the block size is total / 5, capped at the batch changeset limit and
     * raised to at least 100. For example, 2000 changesets give 400, capped by the limit; 300
     * changesets give 60, raised to 100.
     */
    private int determineBlockSize() {
        int total = getStatus().getTotalChangesets();
        if (total == -1)
            return FishEyeSysProps.PIPELINE_BATCH_CSLIMIT;

        int blockSize = Math.min(total / TARGET_NUM_BLOCKS, FishEyeSysProps.PIPELINE_BATCH_CSLIMIT);
        blockSize = Math.max(blockSize, MIN_BLOCK_SIZE);
        return blockSize;
    }

    /**
     * Counts set revisions in ascending order and returns the blockSize-th one. For example, for
     * {3, 5, 9, 12} with size 3 it stops at 9; with size 5 the early return yields 12, the highest
     * revision.
     */
    private int getBlockEnd(SortedIntSet changesetIds, int scanBlockSize) {
        int count = 0;
        int csid = 0;
        if (changesetIds.cardinality() < scanBlockSize) {
            return changesetIds.length() - 1; // length() is the highest set bit + 1
        }

        for (csid = changesetIds.nextSetBit(0); csid >= 0; csid = changesetIds.nextSetBit(csid + 1)) {
            if (++count >= scanBlockSize) {
                break;
            }
        }
        return csid;
    }


    /**
     * Builds the tree at startRevision - 1 as one changeset. For a start of 1000, revision 999 is
     * walked with tags skipped and stored, indexed and marked INFILLED. It is then queued on the
     * changeset pipeline, all within one write-locked task.
     */
    private void doInitialImport(SvnThrottledClient client, long startRevision)
            throws LicensePolicyException, RepositoryClientException {
        // Synthetic changeset just before the start revision that holds the imported tree
        long importRevision = startRevision-1;
        // Fixed revision properties, because the synthetic revision has no real log entry of its
        // own.
        Map<String, String> revProps = new HashMap<String, String>();
        revProps.put("svn:author", "no_author");
        revProps.put("svn:log", "Created by FishEye for initial repository import");
        revProps.put("svn:date", "1970-01-01T00:00:00.000000Z");
        SvnLogMessage importMessage = new SvnLogMessage(importRevision, revProps);

        // The import context is stored in the shared field, so createChangeset below reads its
        // revision, author and date.
        DiffTextCache diffTextCache = Svn2Utils.getDiffTextCache(engine, importRevision, true);
        context = new Svn2MessageContext(engine, diffTextCache, importMessage);
        try {
            final RepositoryWalker walker = new RepositoryWalker(repositoryInfo, client, importRevision);
            walker.setSkipTags(true);

            final Svn2Cache cache = getCache();
            cache.withDbWriteLock(100, new DbTask<Void>() {
                public Void perform(ac itemSpace) {
                    try {
                        // The context writes through the item space of the held lock; it is
                        // detached in finally so it is never used after the lock is released.
                        context.setDb(itemSpace);

                        Svn2InitialImportVisitor initialImportVisitor = new Svn2InitialImportVisitor(context, context.getDiffTextCache(), getStatus());
                        walker.walkDir(Path.ROOT, initialImportVisitor);
                        // Both scan properties point at the import revision, so the incremental
                        // scan treats it as already scanned and infilled.
                        cache.setScanProperty(CommonProperties.PHASE1_SLURP.value, importRevision);
                        cache.setScanProperty(CommonProperties.LAST_INFILL.value, importRevision);
                        createChangeset(cache, initialImportVisitor.getBranches());
                        indexChangeSets(importRevision, importRevision, false);

                        String csid = Long.toString(importRevision);
                        cache.getChangeSetDAO().setIndexingState(csid, ChangeSetIndexingState.INFILLED);
                        engine.getIndexingContext().getChangeSetPipeline().put(new ChangeSetEntry(engine.getName(), importMessage.getDate().getTime(), csid, csid));
                    } catch (RepositoryClientException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (IOException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    } finally {
                        context.setDb(null);
                    }
                    return null;
                }
            });

        } catch (RuntimeWrappedException e) {
            // Only the two declared exception types keep their identity; any other wrapped cause,
            // such as an IOException from the walk, becomes a DbException.
            e.rethrowCause(LicensePolicyException.class);
            e.rethrowCause(RepositoryClientException.class);
            throw new DbException(e.getCause());
        }
    }

    /**
     * Holds one write lock for the whole block. Each message is turned into a changeset, the
     * license flag is cleared, and the range from the first to the last message is indexed.
     * PHASE1_SLURP is then set to the last revision, so it advances only after the entire block
     * has been processed.
     */
    private void processChangesetBlock(final List<SvnLogMessage> messages) throws RepositoryClientException, LicensePolicyException {
        try {
            getCache().withDbWriteLock(100, new DbTask<Object>() {
                public Object perform(ac itemSpace) {
                    try {
                        for (SvnLogMessage message : messages) {
                            getStatus().throwOnStopRequested();
                            processChangeset(itemSpace, message);
                        }

                        clearLicensePolicyReached();

                        // The messages arrive in log order, so the last one carries the block's
                        // highest revision and the first one its lowest.
                        long endCsid = Iterables.getLast(messages).getRevisionNumber();
                        indexChangeSets(messages.get(0).getRevisionNumber(), endCsid, false);
                        getCache().setScanProperty(CommonProperties.PHASE1_SLURP.value, endCsid);
                        return null;
                    } catch (Exception e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });

        } catch (RuntimeWrappedException e) {
            e.rethrowCause(RepositoryClientException.class);
            e.rethrowCause(LicensePolicyException.class);
            throw new RepositoryClientException(e.getCause());

        }
    }

    /**
     * Looks up the stored changeset ids between start and end and passes them on wrapped in a
     * ReversedLongSortedSet, so ids in the range that have no stored changeset are not indexed.
     */
    protected void indexChangeSets(long start, long end, boolean isUpdate) throws DbException {
        SvnChangeSetDAO changesetDAO = getCache().getChangeSetDAO();
        LongSortedSet changesetIds = changesetDAO.getSvnChangeSetIds(start, end);

        indexChangeSets(start, end, isUpdate, new ReversedLongSortedSet(changesetIds));
    }

    /**
     * An empty id collection returns before the timer starts. Changesets, authors and branches are
     * always indexed, paths only on updates, and the pre-2.4 handling is queried only when
     * isUpdate is true.
     */
    private void indexChangeSets(long start, long end, boolean isUpdate, Collection<Long> changesetIds) {
        if (changesetIds.isEmpty())
            return;

        Timer timer = startIndexingTimer(start, end);

        boolean hasPre24Changesets = isUpdate &&
                indexingContext.getCrossRepLuceneIndex().getRescanStatus(getCache()).needsPre24ChangesetHandling();

        getChangesetIndexer().indexChangesetsAndAuthors(
                getCache().getCrossRepLuceneConnection(), getCache(),
                Iterables.transform(changesetIds, Functions.toStringFunction()), getStatus(), isUpdate, null, hasPre24Changesets);

        getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(
                Iterables.transform(changesetIds, Functions.toStringFunction()),
                getCache().getBranches(), getCache(), getStatus());

        if (isUpdate) {
            getPathCrossRepoIndexer().indexPathsForChangeSetIds(repositoryInfo.getRepositoryName(), getCache(),
                    Iterables.transform(changesetIds, Functions.toStringFunction()), getPathMatcher(), getStatus());
        }

        stopIndexingTimer(timer, changesetIds.size());
    }

    /**
     * Classifies each change path by its Subversion action. A delete inside an added tree is
     * skipped; adds split into copies, moves, external copies and plain additions; and a modify or
     * replace inside an add is recorded as an addition. A revision with no path in this repository
     * only increments the empty-changeset count.
     */
    private void processChangeset(ac itemSpace, SvnLogMessage message)
            throws LicensePolicyException, RepositoryClientException {
        context = new Svn2MessageContext(engine, null, message);
        context.setDb(itemSpace);

        Svn2Cache cache = getCache();
        SvnChangeSetDAO changeSetDAO = cache.getChangeSetDAO();
        boolean hasPaths = false;
        Set<String> branches = new HashSet<String>();
        try {
            // The root directory is created once, in the first stored revision, unless that
            // revision itself carries a change to the root.
            if (cache.getFileRevisionDAO().getLatestPathChange(Path.ROOT) == -1) {
                // This is a new repository - create the root dir
                if (context.getMostSpecificChange(Path.ROOT) == null) {
                    createRootDir();
                    hasPaths = true;
                }
            }

            SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();

            for (SvnChangePath changePath : message.getChangePaths()) {
                getStatus().throwOnStopRequested();
                Path physicalPath = context.getLocalPath(changePath);

                // Paths outside the repository are skipped, except for a copy whose destination
                // lies above the base path, so the base directory being created by copying from a
                // parent is still recorded.
                if (!repositoryInfo.isPathInRepo(physicalPath)) {
                    boolean skipPath = true;
                    if (changePath.getCopySrcPath() != null) {
                        // check if we're coming over a copy from parent of repository base path
                        Path basePath = new Path(repositoryInfo.getRepositoryBase(context.getRevision()));
                        Path cpPath = new Path(changePath.getPath());
                        if(cpPath.isAncestor(basePath)) {
                            skipPath = false;
                        }
                    }
                    if (skipPath) {
                        continue;
                    }
                }

                // Resolved for every path, but only the add case reads it, to decide between an
                // in-repository copy and an external addition.
                Path sourcePhysicalPath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
                boolean sourceAvailableInRepo = repositoryInfo.isPathInRepo(sourcePhysicalPath, changePath.getCopySrcRevision());

                // A path above the base, kept by the copy check above, is recorded as the
                // repository root.
                if (physicalPath.isAbove()) {
                    physicalPath = Path.ROOT;
                }

                String effectiveBranch = pathMatcher.getEffectiveBranch(physicalPath);
                // A path that is a tag and is added as part of a larger add contributes no branch,
                // so creating a tag does not list the tag as a branch of this changeset.
                if (!pathMatcher.isTag(physicalPath) || !context.isPartOfAdd(changePath)) {
                    branches.add(effectiveBranch);
                }

                hasPaths = true;
                ChangePath.Action action = changePath.getAction();
                switch (action) {
                    case delete:
                        if (!context.isPartOfAdd(changePath)) {
                            processDeletion(changePath);
                        }
                        break;

                    case replace:
                        if (changePath.getCopySrcPath() != null) {
                            processCopyReplacement(changePath);
                        } else {
                            if (context.isPartOfAdd(changePath)) {
                                processAddition(changePath);
                            } else {
                                processReplacement(changePath);
                            }
                        }
                        break;

                    case add:
                        if (changePath.getCopySrcPath() != null) {
                            if (sourceAvailableInRepo) {
                                if (context.isPathMoved(changePath.getCopySrcPath())) {
                                    processMove(changePath);
                                } else {
                                    processCopy(changePath);
                                }
                            } else {
                                // the copy source lies outside this repository
                                processExternalAddition(changePath);
                            }
                        } else {
                            processAddition(changePath);
                        }
                        break;

                    case modify:
                        if (context.isPartOfAdd(changePath)) {
                            processAddition(changePath);
                        } else {
                            processModification(changePath);
                        }
                        break;

                    default:
                        Logs.APP_LOG.error("Unknown SVN action on change - " + action + " on path " + changePath.getPath() +
                                ", revision = " + context.getRevision());
                        break;
                }
            }
            // An empty revision that is the initial target would never be reached as a stored
            // changeset. The target is therefore moved back to the previous changeset, or, if that
            // one is already COMPLETE, the initial indexing is marked complete. For example, with
            // target 900 empty and previous 880 still in progress, the target becomes 880.
            if (hasPaths) {
                createChangeset(cache, branches);

            } else {
                int numEmpty = (int) cache.getScanProperty(CommonProperties.NUM_EMPTY_CS.value, 0L) + 1;
                cache.setScanProperty(CommonProperties.NUM_EMPTY_CS.value, numEmpty);
                getStatus().incrementNumEmptyChangesets();
                if (message.getRevisionNumber() == initialIndexingTarget) {
                    long previousCsid = changeSetDAO.getPreviousCsid(message.getRevisionNumber());
                    SvnChangeSet previousChangeset = changeSetDAO.load(Long.toString(previousCsid));
                    if (previousChangeset.getIndexingState() != ChangeSetIndexingState.COMPLETE) {
                        setInitialIndexingTarget(previousCsid);
                    } else {
                        wrapUpProcessor.markIndexingComplete(cache, previousCsid);
                    }
                }
            }
        } finally {
            // Runs even when processing throws, so no later call reads this revision's context.
            context = null;
            // The first revision at or past the target marks the initial scan as complete. This
            // happens only once, because the status flag is checked first.
            if (!getStatus().isInitialScanningComplete() && message.getRevisionNumber() >= initialIndexingTarget) {
                getStatus().setInitialScanningComplete(true);
                getCache().markInitialCrucibleIndexingComplete(); // the watch mail waits for it (DefaultWatchManager)
                indexingContext.getEventPublisher().publish(new InitialRepositoryScanCompleteEventImpl(getRepoName(),
                        Long.toString(initialIndexingTarget)));

                Logs.APP_LOG.info("Initial scan of repository " + getRepoName() + " is complete.");
            }
        }
    }

    /**
     * The changeset takes its revision, author, date, comment and revprops from the current
     * context. Ancestry is processed before the store, and the changeset starts in SCANNED state.
     * Each non-empty branch name is then stored as a branch pointing at this changeset.
     */
    private void createChangeset(Svn2Cache cache, Set<String> branches) throws LicensePolicyException {
        SvnChangeSetDAO changeSetDAO = cache.getChangeSetDAO();

        SvnChangeSet changeset = new SvnChangeSet(context.getRevision(),
                changeSetDAO, cache.getFileRevisionDAO());
        changeset.setAuthor(context.getAuthor());
        changeset.setDate(context.getDate());
        changeset.setComment(context.getCommitMessage());
        changeset.setRevProps(context.getRevProps());
        changeset.setBranches(branches);
        changeset.setIndexingState(ChangeSetIndexingState.SCANNED);

        ancestryProcessor.process(changeset);

        changeSetDAO.store(changeset);
        // Any new changeset means wrap-up has work again, so the status is no longer up to date
        // until wrapupRepository catches up.
        getStatus().setIndexingUpToDate(false);

        for (String branchName : branches) {
            if (StringUtils.isNotEmpty(branchName)) {
                Branch branch = new Branch(branchName, changeset.getId(), null);
                cache.storeBranch(branch);
            }
        }
    }

    /**
     * The root gets file type 2, the value that processCopy checks before copying a whole tree
     * below a revision.
     */
    private void createRootDir() throws DbException, LicensePolicyException {
        Logs.APP_LOG.debug("Creating repository root");
        SvnRevInfo rootFileRevision = context.createFileRevision(new Path("/"));
        rootFileRevision.setFileType(2);
        rootFileRevision.setAdded(true);
        getStatus().setMessage("Creating changeset " + context.getRevision() + " - creating root dir");
        context.insertFileRevision(rootFileRevision);
    }

    /**
     * A replace without a copy source is recorded as a fresh addition that still links directly to
     * the path's previous revision.
     */
    private void processReplacement(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path path = context.getLocalPath(changePath);
        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setAdded(true);

        setFileType(fileRevision, changePath);

        SvnRevInfoDAO fileRevisionDAO = getCache().getFileRevisionDAO();
        determinePredecessor(fileRevisionDAO, fileRevision);

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing replacement " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * The deletion is marked dead and linked directly to the last revision of the path, so the
     * history of the removed path stays connected.
     */
    private void processDeletion(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path path = context.getLocalPath(changePath);
        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setDead(true);

        setFileType(fileRevision, changePath);
        determinePredecessor(getCache().getFileRevisionDAO(), fileRevision);

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing deletion " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * Recorded as an added path with a COPY link to the source's last revision, with no direct
     * predecessor. The move flag is set only when the source is not a tag.
     */
    private void processMove(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path sourcePath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
        Path path = context.getLocalPath(changePath);

        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setAdded(true);
        fileRevision.setMove(!context.getRepositoryInfo().getPathMatcher().isTag(sourcePath));
        fileRevision.setCopySourcePath(sourcePath);
        fileRevision.setCopySourceRevision(changePath.getCopySrcRevision());
        setFileType(fileRevision, changePath);

        int ancestorRevId = determineAncestor(getCache().getFileRevisionDAO(), fileRevision);
        if (ancestorRevId != -1) {
            fileRevision.setAncestorLink(new AncestorLink(AncestorLink.Type.COPY, new int[]{ancestorRevId}) );
        }

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing copy from " + sourcePath +
                " to " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * A plain content or property change, linked directly to the same path's previous revision.
     */
    private void processModification(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path path = context.getLocalPath(changePath);

        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setModify(true);

        setFileType(fileRevision, changePath);
        SvnRevInfoDAO fileRevisionDAO = getCache().getFileRevisionDAO();
        determinePredecessor(fileRevisionDAO, fileRevision);

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing modification " + path);

        context.insertFileRevision(fileRevision);
    }

    /**
     * Finds the latest change to the same path before this revision and sets it as the predecessor
     * key and as a DIRECT ancestor link. If the key cannot be loaded, only a warning is logged,
     * but the DIRECT link is still set. Returns -1 when the path has no earlier change.
     */
    private int determinePredecessor(SvnRevInfoDAO fileRevisionDAO, SvnRevInfo revision) {
        Path path = revision.getPath();
        int predecessorRevId = -1;

        long predecessorCsid = fileRevisionDAO.getLatestPathChangeUpto(path, revision.getSvnRevision(), false);
        if (predecessorCsid != -1) {
            predecessorRevId = fileRevisionDAO.getRevId(path, predecessorCsid);

            RevInfoKey predecessorKey = fileRevisionDAO.getKey(predecessorRevId);
            if (predecessorKey != null) {
                revision.setPredecessor(predecessorKey);
            } else {
                Logs.APP_LOG.warn("Unable to load key for revid = " + predecessorRevId);
            }
        }

        if (predecessorRevId != -1) {
            revision.setAncestorLink(new AncestorLink(AncestorLink.Type.DIRECT, new int[] {predecessorRevId}));
        }

        return predecessorRevId;
    }

    /**
     * Resolves the copy source's newest revision at or before the copy source revision; returns -1
     * when there is no source path or no such revision.
     */
    private int determineAncestor(SvnRevInfoDAO fileRevisionDAO, SvnRevInfo revision) {
        int ancestorRevId = -1;
        Path srcPath = revision.getCopySourcePath();
        if (srcPath != null) {
            long sourceRevision = revision.getCopySourceRevision();

            long ancestorCsid = fileRevisionDAO.getLatestPathChangeUpto(srcPath, sourceRevision, true);

            if (ancestorCsid != -1) {
                ancestorRevId = fileRevisionDAO.getRevId(srcPath, ancestorCsid);
            }
        }

        return ancestorRevId;
    }


    /**
     * No predecessor or ancestor is linked, so the path's history starts at this revision.
     */
    private void processAddition(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path path = context.getLocalPath(changePath);
        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setAdded(true);

        setFileType(fileRevision, changePath);

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing addition " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * Records an addition whose copy source lies outside this repository, so no ancestry is linked.
     * A path above the repository base is recorded as the root.
     *
     * @param changePath the added path
     * @throws LicensePolicyException
     * @throws RepositoryClientException
     */
    private void processExternalAddition(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path path = context.getLocalPath(changePath);
        if(path.isAbove()) {
            path = Path.ROOT;
        }
        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setAdded(true);

        setFileType(fileRevision, changePath);

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing addition " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * A copy whose destination is a branch with the same logical path as its source gets a
     * BRANCHPOINT link, and any other copy gets a COPY link. For example, a source directory
     * copied into a branch directory at the matching location counts as a branch point. The copy
     * flag is left false when the source is a tag.
     */
    private void processCopy(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path copySourcePath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
        Path path = context.getLocalPath(changePath);
        SvnLogicalPathMatcher pathMatcher = context.getRepositoryInfo().getPathMatcher();

        SvnRevInfo fileRevision = context.createFileRevision(path);
        fileRevision.setAdded(true);
        fileRevision.setCopy(!pathMatcher.isTag(copySourcePath));
        fileRevision.setCopySourcePath(copySourcePath);
        fileRevision.setCopySourceRevision(changePath.getCopySrcRevision());
        setFileType(fileRevision, changePath);

        int ancestorRevId = determineAncestor(getCache().getFileRevisionDAO(), fileRevision);
        if (ancestorRevId != -1) {
            if (pathMatcher.isBranch(fileRevision.getPath()) &&
                    (pathMatcher.getLogicalPath(fileRevision.getPath())).equals(pathMatcher.getLogicalPath(copySourcePath))) {
                fileRevision.setAncestorLink(new AncestorLink(AncestorLink.Type.BRANCHPOINT, new int[] {ancestorRevId}));
            } else {
                fileRevision.setAncestorLink(new AncestorLink(AncestorLink.Type.COPY, new int[] {ancestorRevId}));
            }
        }

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing copy from " + copySourcePath +
                " to " + path);
        context.insertFileRevision(fileRevision);
        // Only a type-2 copy with a resolved ancestor, whose destination is not a tag, gets its
        // whole subtree recorded as copied.
        if (fileRevision.getFileType() == 2 && fileRevision.getAncestorLink() != null && !pathMatcher.isTag(path)) {
            copyTree(fileRevision);
        }
    }

    /** Records the tree below a copied directory as copied with it, but for the paths the revision changes itself. */
    private void copyTree(SvnRevInfo dir) throws LicensePolicyException {
        // Each source entry is rebased by dropping the source directory's leading components and
        // appending the remainder to the destination. For example, an entry one level below the
        // source ends up one level below the destination.
        Path sourceDir = dir.getCopySourcePath();
        for (Map.Entry<Path, Integer> source : context.tree(sourceDir, dir.getCopySourceRevision()).entrySet()) {
            Path path = new Path(dir.getPath(), source.getKey().trimFirst(sourceDir.numComponents()).getPath());
            // The directory itself is already recorded, and paths this revision changes explicitly
            // are recorded from their own change paths.
            if (!path.equals(dir.getPath()) && !context.isChanged(path)) {
                SvnRevInfo copy = context.createFileRevision(path);
                copy.setAdded(true);
                copy.setCopy(dir.isCopy());
                copy.setCopySourcePath(source.getKey());
                copy.setCopySourceRevision(dir.getCopySourceRevision());
                copy.setFileType(getCache().getFileRevisionDAO().getFileType(source.getValue()));
                // Child links reuse the directory's link type, BRANCHPOINT or COPY, and point at
                // each source entry's own revision id.
                copy.setAncestorLink(new AncestorLink(dir.getAncestorLink().getType(), new int[] {source.getValue()}));
                context.insertFileRevision(copy);
            }
        }
    }

    /**
     * A replace with a copy source is either a new addition (inside an add) or a modification with
     * a direct predecessor. Either way it also gets a BRANCHPOINT or COPY link to the copy source,
     * using the same rule as processCopy; a successful source lookup overwrites the DIRECT link
     * with that copy link.
     */
    private void processCopyReplacement(SvnChangePath changePath) throws LicensePolicyException, RepositoryClientException {
        Path copySourcePath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
        Path path = context.getLocalPath(changePath);
        SvnLogicalPathMatcher pathMatcher = context.getRepositoryInfo().getPathMatcher();

        SvnRevInfo fileRevision = context.createFileRevision(path);
        if (context.isPartOfAdd(changePath)) {
            fileRevision.setAdded(true);
        } else {
            fileRevision.setModify(true);
            SvnRevInfoDAO fileRevisionDAO = getCache().getFileRevisionDAO();
            determinePredecessor(fileRevisionDAO, fileRevision);
        }

        fileRevision.setCopySourcePath(copySourcePath);
        fileRevision.setCopySourceRevision(changePath.getCopySrcRevision());
        setFileType(fileRevision, changePath);

        int ancestorRevId = determineAncestor(getCache().getFileRevisionDAO(), fileRevision);
        if (ancestorRevId != -1) {
            if (pathMatcher.isBranch(fileRevision.getPath()) &&
                    (pathMatcher.getLogicalPath(fileRevision.getPath())).equals(pathMatcher.getLogicalPath(copySourcePath))) {
                fileRevision.setAncestorLink(new AncestorLink(AncestorLink.Type.BRANCHPOINT, new int[] {ancestorRevId}));
            } else {
                fileRevision.setAncestorLink(new AncestorLink(AncestorLink.Type.COPY, new int[] {ancestorRevId}));
            }
        }

        getStatus().setMessage("Creating changeset " + context.getRevision() + " - processing copy/replace from " + copySourcePath
                + " to " + path);
        context.insertFileRevision(fileRevision);
    }

    /**
     * Directory and file node kinds are mapped directly; any other kind is looked up by path. A
     * result of -1 is logged as an error but still stored on the revision.
     */
    private void setFileType(SvnRevInfo revision, SvnChangePath changePath) throws RepositoryClientException {
        NodeKind nodeKind = changePath.getNodeKind();
        int filetype;
        if (nodeKind == NodeKind.dir || nodeKind == NodeKind.file) {
            filetype = context.getFileTypeFromNodeKind(nodeKind);
        } else {
            filetype = context.getFileType(revision.getPath());
        }
        if (filetype == -1) {
            Logs.APP_LOG.error("Unknown nodekind for changePath " + changePath.getPath() + "@" + revision.getChangeSetId());
        }

        revision.setFileType(filetype);
    }


    /**
     * Walks the repository up to the last slurped revision, counts the changesets that touch no path in
     * this repository and stores the non-empty changesets that are missing from the database.
     */
    private void upgradeCountEmptyChangesets() throws RepositoryClientException, LicensePolicyException {
        // Counts empty revisions up to PHASE1_SLURP again from the server. Consecutive revisions
        // with no stored changeset are grouped into ranges, and each range's log is read to sort
        // revisions into empty ones and missing non-empty ones. Both results are written under one
        // write lock at the end.
        Svn2Cache cache = getCache();
        long csidLimit = cache.getScanProperty(CommonProperties.PHASE1_SLURP.value, -1L);

        final List<SvnLogMessage> missingChangesets = new ArrayList<SvnLogMessage>();
        final AtomicInteger numEmpty = new AtomicInteger(0);

        // Nothing to recount if nothing has been slurped yet
        if (csidLimit != -1) {
            SvnThrottledClient client = clientPool.allocateClient();
            try {
                final RepositoryStatus status = getStatus();
                SvnChangeSetDAO changesetDAO = cache.getChangeSetDAO();

                Svn2RepositoryClient repoClient = new Svn2RepositoryClient(repositoryInfo, status, client);
                long startRevision = getEffectiveStartRevision(repoClient).getEffectiveStartRevision();

                SortedIntSet changesetIds = repoClient.getChangesetIds(startRevision);

                boolean inNonIndexedRange = false;
                long fromRev = -1, toRev = -1;
                int rangeCount = 0;
                int csid  = changesetIds.nextSetBit(0);
                // Only revisions already covered by earlier slurps are examined; later ones are
                // handled by the normal scan.
                while (csid >= 0 && csid <= csidLimit) {
                    status.throwOnStopRequested();
                    if (inNonIndexedRange) {
                        if (changesetDAO.isIndexed(csid)) {
                            processNonIndexedRange(client, fromRev, toRev, missingChangesets, numEmpty);
                            inNonIndexedRange = false;
                        } else {
                            // Caps each log request at 1000 revisions. For example, after 1000
                            // unindexed revisions the range is flushed, and the current revision
                            // starts a new range of one.
                            if (rangeCount >= 1000) {
                                processNonIndexedRange(client, fromRev, toRev, missingChangesets, numEmpty);
                                fromRev = csid;
                                rangeCount = 0;
                            }
                            toRev = csid;
                            rangeCount++;
                        }
                    } else if (!changesetDAO.isIndexed(csid)) {
                        inNonIndexedRange = true;
                        rangeCount = 1;
                        fromRev = csid;
                        toRev = csid;
                    }
                    csid = changesetIds.nextSetBit(csid + 1);
                }

                // Flushes a range that was still open when the listing or the limit ran out.
                if(inNonIndexedRange) {
                    processNonIndexedRange(client, fromRev, toRev, missingChangesets, numEmpty);
                }
            } finally {
                clientPool.returnClient(client);
            }
        }

        try {
            cache.withDbWriteLock(100, new DbTask<Void>() {

                public Void perform(ac itemSpace) {
                    try {
                        for (SvnLogMessage message : missingChangesets) {
                            SvnChangeSet changeset = new SvnChangeSet(message.getRevisionNumber(), cache.getChangeSetDAO(), cache.getFileRevisionDAO());
                            // Recovered changesets get the single branch root: and the COMPLETE
                            // state directly, without going through scan or wrap-up again.
                            String branch = "root:";

                            changeset.setAuthor(message.getAuthor());
                            changeset.setDate(message.getDate().getTime());
                            changeset.setComment(message.getMessage());
                            changeset.setRevProps(message.getRevProps());
                            changeset.setBranches(Collections.singletonList(branch));
                            changeset.setIndexingState(ChangeSetIndexingState.COMPLETE);
                            cache.getChangeSetDAO().store(changeset);
                        }

                        // The recount replaces the stored counter instead of adding to it, and
                        // clearing the flag makes this upgrade run only once after success.
                        cache.setScanProperty(CommonProperties.NUM_EMPTY_CS.value, numEmpty.intValue());
                        cache.setScanProperty(CommonProperties.COUNT_EMPTY_FLAG.value, 0L);
                        getStatus().setNumEmptyChangesets(numEmpty.intValue());
                        return null;
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException e) {
            // A license limit keeps its own type; any other wrapped cause is rethrown as a runtime
            // exception.
            e.rethrowCause(LicensePolicyException.class);
            e.rethrowAsRuntime();
        }
    }

    /**
     * Reads the log for from..to at the repository root as it stood at to. A revision counts as
     * non-empty if any of its changed paths lies in this repository at that revision; a null path
     * set counts as empty.
     */
    private void processNonIndexedRange(SvnThrottledClient client, long from, long to, final List<SvnLogMessage> missingChangesets, final AtomicInteger numEmpty) throws RepositoryClientException {
        Revision fromRev = new Revision.Number(from);
        Revision toRev = new Revision.Number(to);
        String pathURL = repositoryInfo.getPathURL(Path.ROOT, to);

        List<RevisionRange> revRanges = Svn2Utils.createRevisionRange(fromRev, toRev);
        client.logMessages(pathURL, toRev, revRanges, !repositoryInfo.isFollowBaseHistory(),
                true, false, SvnConstants.STD_REVPROPS, 0L, new LogMessageCallback() {
            public void singleMessage(Set<ChangePath> changedPaths, long revision, Map<String, byte[]> revprops, boolean hasChildren) {
                boolean hasPaths = false;
                if (changedPaths != null) {
                    for (ChangePath changePath : changedPaths) {
                        if (repositoryInfo.isPathInRepo(changePath.getPath(), revision)) {
                            hasPaths = true;
                            break;
                        }
                    }
                }

                if (hasPaths) {
                    missingChangesets.add(new SvnLogMessage(changedPaths, revision, revprops));
                } else {
                    numEmpty.incrementAndGet();
                }
            }
        });
    }

    /**
     * Reindexes stored changesets backwards from the given end, or from PHASE1_SLURP, in batches
     * of up to 1000. When the egg timer expires it returns the lowest id of the last batch so the
     * caller can resume, and it returns -1 once a short batch shows nothing older remains.
     */
    public long reindexChangesets(Long endChangesetSvnId, EggTimer eggTimer) throws DbException {
        endChangesetSvnId = endChangesetSvnId != null ? endChangesetSvnId : getCache().getScanProperty(CommonProperties.PHASE1_SLURP.value, 0L);

        long startBatchSvnId, endBatchSvnId;
        long blockSize = 1000;
        // load up a batch of changesets from somewhere very close to the previous start and end markers
        SvnChangeSetDAO changesetDAO = getCache().getChangeSetDAO();
        int changesetCount = 0;

        for (endBatchSvnId = endChangesetSvnId; endBatchSvnId > -1 && endBatchSvnId > 0;
             endBatchSvnId = endBatchSvnId - changesetCount) {
            getStatus().throwOnStopRequested();
            SortedSet<Long> svnChangesetIds = changesetDAO.getSvnChangeSetIdsWithLimit(endBatchSvnId, blockSize, true);

            changesetCount = svnChangesetIds.size();
            if (changesetCount > 0) {
                startBatchSvnId = svnChangesetIds.last();
                setStatusReindexingChangesets(endBatchSvnId, startBatchSvnId);
                indexChangeSets(startBatchSvnId, endBatchSvnId, true, svnChangesetIds);
                if (eggTimer.isTimeExpired()) {
                    return startBatchSvnId;
                }
            }
            // Fewer than blockSize ids means the range is exhausted, including a batch with no ids
            // at all.
            if (changesetCount < blockSize) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Combines the server's first revision with the configured start revision.
     */
    private Svn2EffectiveStartRevision getEffectiveStartRevision(Svn2RepositoryClient repoClient) throws RepositoryClientException {
        return new Svn2EffectiveStartRevision(repoClient.getFirstRevision(), repositoryInfo.getStartRev());
    }

    /**
     * The effective start is the larger of the repository's first revision and the configured
     * start. For example, first 1 and configured 500 give 500, indexing from the middle of
     * history; a configured 0 gives 1, which is not from the middle.
     */
    private static class Svn2EffectiveStartRevision {
        private final long firstRevision;
        private final long effectiveStartRevision;

        public long getEffectiveStartRevision() {
            return effectiveStartRevision;
        }

        public boolean isIndexingFromMiddleOfTheHistory() {
            return firstRevision < effectiveStartRevision;
        }

        public Svn2EffectiveStartRevision(long firstRevision, long startRevision) {
            this.firstRevision = firstRevision;
            this.effectiveStartRevision = Math.max(firstRevision, startRevision);
        }
    }
}
