/*
 * Reads Perforce changelists into the local cache in three phases, each tracked by a scan
 * property. processRevisions prefetches changelist summaries into revListCache and slurps them
 * block by block: each changed file becomes a revision row, each changelist a changeset, then
 * labels become tags. The metadata phase (processMetadata) indexes paths and branches for
 * changesets between the phase-2 and phase-1 markers. The content phase (processContent)
 * re-indexes head content for the same range and only then advances phase 2. start(cache) must run
 * before any other method, because the DAOs, the ancestry processor and the cache are only set
 * there, and the server client is allocated lazily on first use.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4ChangeList;
import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4FileSpec;
import com.evbevex.fisheye.perforce.client.P4Fix;
import com.evbevex.fisheye.perforce.client.P4InputDemuxer;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.perforce.client.P4Label;
import com.evbevex.fisheye.perforce.client.P4Visitor;
import com.evbevex.fisheye.perforce.db.P4ChangeSetDAO;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangesetProcessor;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.LifecycleRepositoryScanner;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryInfo;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevListCache;
import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.ReversedLongSortedSet;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BitSets;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class P4Scanner extends LifecycleRepositoryScanner<P4Cache> {
    /**
     * Changelist summaries fetched ahead of processing, keyed by changelist id. processRevisions
     * takes blocks from its start, drops entries up to the last processed id plus one, and refills
     * it through updateRevList when it runs empty.
     */
    private final RevListCache<P4ChangeList> revListCache = new RevListCache<P4ChangeList>();
    private final P4RepositoryInfo p4RepInfo;
    /**
     * Set in start() from the cache. Nearly every processing method reads and writes revision rows
     * through it, so none of them may run before start().
     */
    protected P4RevInfoDAO fileRevDao;
    /**
     * Allocated on first getClient() call. slurpRevisionBlock and stop read this field directly.
     * In processRevisions, getClient() has already been called (latest-revision lookup,
     * updateRevList) before any block is slurped, so the field is set by then.
     */
    protected P4Client client;
    private P4Cache cache;
    /**
     * Built lazily by getRepoBranchCache from fileRevDao, so it can only be created after start().
     */
    private P4RepoBranches repoBranches = null;

    private P4ChangeSetDAO csDAO;
    /**
     * Created in start(). processChangeSet runs it on each new changeset before the changeset is
     * stored.
     */
    private ChangesetProcessor ancestryProcessor;

    /**
     * deleteContent flushes its chunk once the cardinality exceeds this value, so full chunks hold
     * 1001 path ids.
     */
    private static final int MAX_DELETE_SIZE = 1000;

    /**
     * Default of 100 is replaced by 200 in the constructor. getRevList uses it as the minimum
     * number of changelists to gather, and processRevisions passes it to revListCache.getBlockEnd
     * to size each committed block.
     */
    private long commitBlockSize = 100;

    /**
     * indexRevisions flushes a batch once pending revisions plus one per changeset reach this
     * weight.
     */
    private static final int BATCH_SIZE = 400;

    /** P4 block size used to group non streaming "add" calls.
     */
    private static final int ADDEDFILE_BATCHSIZE = 2000;

    // optimisation used to only make 1 remote server call when checking for new revisions
    private volatile long latestRevision = -1;

    public P4Scanner(P4RepositoryEngine engine) {
        super(engine);
        // The repository info comes from the engine and is what getRepositoryInfo returns, so
        // every path mapping in this class goes through it.
        this.p4RepInfo = engine.getRepoInfo();

        // Overrides the field's default of 100, so blocks normally hold up to 200 changelists.
        setCommitBlockSize(200);
    }

    /**
     * Must run before any scan phase: it wires the cache, both DAOs and the ancestry processor
     * that the processing methods rely on.
     */
    public void start(P4Cache cache) throws DbException, ConfigException {
        super.start(cache);
        this.cache = cache;
        this.fileRevDao = cache.getFileRevisionDAO();
        this.csDAO = cache.getChangeSetDAO();
        this.ancestryProcessor = new P4ChangeSetAncestryProcessor(cache);

    }

    private P4RepoBranches getRepoBranchCache() {
        // Created on first use and cached. It reads branch data through fileRevDao, so it is only
        // valid after start().
        if (repoBranches == null) repoBranches = new P4RepoBranches(fileRevDao, this);
        return repoBranches;
    }

    /**
     * Allocates the server client from the cache on first call and reuses it after that. The
     * allocation depends on cache, which start() sets.
     */
    public P4Client getClient() {
        if (client == null) {
            client = cache.allocateClient();
        }
        return client;
    }

    /**
     * Queries perforce and populates an internal cache with the latest revisions available.
     * <p/>
     * This may not download all the revisions requested, it simply ensures that at least getCommitBlockSize number
     * of revisions are in the list
     *
     * @param startRevision
     * @param endRevision
     * @return a list of revisions
     * @throws RepositoryClientException
     */
    private Long2ObjectMap<P4ChangeList> getRevList(final long startRevision, final long endRevision) throws RepositoryClientException {
        // The result stays null until the first successful fetch. Later fetches are merged into
        // that first map, so a caller can get null when every attempt failed or the range was
        // empty.
        Long2ObjectMap<P4ChangeList> result = null;
        // Start of the next window. It only advances after a successful fetch, so a failed window
        // is retried from the same changelist.
        long blockStart = startRevision;

        // we have a starting window, but if the history is locked it could mess up our requests - this is a bit of a hack
        // that ensures we keep poking at the p4 server until we can download a largish list of changelists
        long blockLookAhead = 8192;
        // Windows start at 8192 changelists. A failure quarters the lookahead and a success
        // doubles it back toward 8192. For example, a failure at 8192 gives 2048, and two
        // successes after that give 4096 and then 8192.
        long blockEnd;
        // The loop stops in three cases: the lookahead has shrunk to zero, at least
        // getCommitBlockSize() changelists have been gathered, or the window has reached
        // endRevision. Example: with commit size 200 and a dense history, a single 8192-wide
        // window usually ends the loop.
        do {
            // The window is capped at the lookahead. Example: blockStart 1, lookahead 8192 and
            // endRevision 20000 give blockEnd 8192. With endRevision 500, blockEnd is 500.
            if (endRevision > blockStart + blockLookAhead)
                blockEnd = blockStart + blockLookAhead - 1;
            else
                blockEnd = endRevision;

            try {
                boolean storeDiffs = getFeatures().isStoreDiffs();

                // This is a summary listing. No diff text cache is passed, unlike the detailed
                // fetch in slurpRevisionBlock and createInitialImport, and the lookahead is passed
                // through as the second argument.
                final Long2ObjectMap<P4ChangeList> revs
                        = getClient().getChangeLists(blockStart, blockLookAhead, blockEnd, false, storeDiffs, null);

                if (result == null)
                    result = revs;
                else
                    result.putAll(revs);
                // The next window starts right after this one. The lookahead only doubles while it
                // is below the 8192 ceiling.
                blockStart = blockEnd + 1;
                if (blockLookAhead < 8192) blockLookAhead <<= 1;
            } catch (P4ClientException e) {
                // The failure is only logged. The loop then retries the same start with a quarter
                // of the lookahead: 8192 becomes 2048, then 512, 128, 32, 8, 2 and 0.
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get revlist due to:" + e.getMessage());
                // reduce the lookahead down
                blockLookAhead = blockLookAhead >> 2;

                // Resetting blockEnd to blockStart keeps blockEnd below endRevision, so the loop
                // tries again. If blockStart already equals endRevision, the loop ends instead,
                // and getRevList can return null without throwing.
                blockEnd = blockStart;
            }
        } while (blockLookAhead != 0 && ((result == null || result.size() < getCommitBlockSize()) && blockEnd < endRevision));

        // A zero lookahead means repeated consecutive failures; seven in a row starting from 8192.
        // The method then gives up with a client exception rather than returning a partial map.
        if (blockLookAhead == 0)
            throw new P4ClientException("Unable to get P4 changelists");
        return result;
    }

    protected void validateRepository() throws ConfigException {
        // Repository validation is just a connection test against the configured server.
        p4RepInfo.testConnection();
    }

    /**
     * Cache and process revisions for this block
     *
     * @param startRevision first revision in this block
     * @param endRevision   last revision in a block
     * @return the last processed changelist, or -1 if none was processed
     * @throws RepositoryClientException
     * @throws DbException
     */
    private long slurpRevisionBlock(long startRevision, long endRevision) throws RepositoryClientException, DbException {
        // The timer brackets the whole block: fetch, per-changelist processing and job updates.
        Timer timer = new Timer("Slurping from " + startRevision + " to " + endRevision);
        long lastProcessed = -1;

        // Branch mappings are refreshed before any changelist in the block is processed, so
        // createFileRevision assigns branches from current specs. A system property can switch
        // this off.
        if (!FishEyeSysProps.P4_BRANCH_SPEC_DISABLE)
            getRepoBranchCache().updateBranchMappings();

        Long2ObjectSortedMap<P4ChangeList> changeLists;
        // Full changelist detail for the block, with diffs collected into the diff text cache when
        // storing diffs is on. This uses the client field directly; processRevisions has already
        // allocated it through getClient() by this point.
        changeLists = client.getChangeLists(startRevision, 0, endRevision, true, getFeatures().isStoreDiffs(), getDiffTextCache());
        // Jobs are collected from every fetched changelist before processing starts, with one
        // server call per distinct job name.
        Map<String, P4Job> jobInfo = getJobInfo(changeLists);

        if (changeLists.size() != 0) {
            // The map is sorted by id, so the first and last keys give the fetched range for the
            // status message.
            long firstFetched = changeLists.firstLongKey();
            long lastFetched = changeLists.lastLongKey();
            getStatus().setMessage("Processing changelists " + firstFetched + " to " + lastFetched);

            for (P4ChangeList changeList : changeLists.values()) {
                // A stop request is honoured between changelists, never inside one. lastProcessed
                // then marks the last complete changelist, and the caller commits only up to it.
                if (getStatus().isStopRequested()) break;
                try {
                    processChangeList(changeList, false);
                    // Updated only after a changelist completes, so a changelist that throws is
                    // never reported as processed.
                    lastProcessed = changeList.getId();

                    // A successful changelist clears any earlier license flag. A
                    // LicensePolicyException records the flag and ends the block. Because
                    // lastProcessed stays at the previous changelist, phase 1 does not pass the
                    // one that hit the limit.
                    clearLicensePolicyReached();
                } catch (LicensePolicyException e) {
                    setLicensePolicyReached(e);
                    break;
                }
            }
        }

        // The diff text collected for this block is dropped once the block is done, whatever the
        // outcome.
        getDiffTextCache().clear();

        // Job records are stored only when no stop was requested. They cover all fetched
        // changelists, including any left unprocessed after a break.
        if (!jobInfo.isEmpty() && !getStatus().isStopRequested()) {
            for (Map.Entry<String, P4Job> entry : jobInfo.entrySet()) {
                fileRevDao.updateJob(entry.getValue());
            }
        }
        timer.end();
        // -1 means nothing was processed: an empty block, a stop before the first changelist, or a
        // license breach on the first one. processRevisions ends its loop on -1.
        return lastProcessed;
    }

    private int insertNewRevision(P4RevInfo revInfo, AncestorLink ancestor) throws DbException, LicensePolicyException {
        // The parent directory record is created first, so the new revision's path has a parent in
        // the cache.
        createParentDir(revInfo.getPath().getParent());

        // Returns the new revision id, which processCopy only logs. When storing diffs, the diff
        // text collected for this revision is indexed against that id.
        int revid = fileRevDao.insertNew(revInfo, ancestor, getFeatures().isStoreDiffs());
        if (getFeatures().isStoreDiffs()) {
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(), fileRevDao.getCommonRevInfoDAO());
        }

        return revid;
    }

    private P4RevInfo createFileRevision(P4ChangeList changeList, P4ChangePath changePath) {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Creating revision for " + changePath.getFileSpec() + "@" + changeList.getId());

        // Fills a revision from two sources: changelist-level data (author, date, comment, fixed
        // jobs) and path-level data (path, line counts, diff files, file type, size). The
        // action-specific methods then adjust it.
        P4RevInfo revision = new P4RevInfo();
        revision.setP4ChangeSetId(changeList.getId());

        revision.setAuthor(changeList.getAuthor());
        revision.setDate(changeList.getDate());
        revision.setComment(changeList.getComment());

        // The depot path is mapped to a repository-local path as of this changelist, so the same
        // depot file can map differently at different changelists.
        revision.setPath(getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId()));
        revision.setTrunkLike(true);

        // line count changes
        revision.setHunks(changePath.getHunks());
        revision.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revision.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());

        revision.setLinesAdded(changePath.getNumAdded());
        revision.setLinesRemoved(changePath.getNumRemoved());
        // Only the exact file type "unicode" sets this flag. "utf16" and other types leave it
        // false.
        revision.setUnicode(changePath.getFileType().equals("unicode"));

        revision.setBinary(changePath.isBinary());

        // p4-specific settings
        revision.setFileType(1);      // always a file
        // The per-file revision number set here is what processEdit and processDelete step back
        // from (fileRev - 1) to find the previous revision.
        revision.setFileRev(changePath.getFileRev());
        revision.setFileSize(changePath.getFileSize());
        revision.setP4FileType(changePath.getFileType());
        // The branch comes from the branch cache's mapping for this change path.
        // processFileRevisions collects it into the changeset's branch set.
        revision.addBranch(getRepoBranchCache().getChangePathBranch(changePath));

        // get Fixed Jobs (if any)
        for (P4Fix fix : changeList.getFixes())
            revision.addFixedJob(fix.getJobName());

        // A size strictly greater than the configured limit marks the revision oversize. A file
        // exactly at the limit is not marked.
        if (changePath.getFileSize() > getRepositoryConfig().getMaxIndexableSize())
            revision.setOversize(true);

        return revision;
    }

    private void processChangeList(P4ChangeList changeList, boolean importMode) throws DbException, P4ClientException, LicensePolicyException {
        Timer timer = new Timer("Processing changelist " + changeList.getId());
        getStatus().setMessage("Processing changelist " + changeList.getId());

        // Shared between the two steps: processFileRevisions fills it with each included
        // revision's branch, and processChangeSet attaches it to the changeset.
        Set<String> branches = new HashSet<String>();

        // File revisions must be stored first, because shouldProcessChangeSet checks for stored
        // revisions of this changelist before a changeset is created.
        processFileRevisions(changeList, importMode, branches);
        processChangeSet(changeList, branches);
        timer.end();
    }


    /**
     * A changeset is only processed if it has file revisions in the watched area.
     *
     * @param changeList
     * @return true if the changeset contains file revisions
     */

    private boolean shouldProcessChangeSet(final P4ChangeList changeList) throws DbException {
        // Looks up the revisions stored under this changelist's id as a decimal string. A null or
        // empty list means no file fell in the watched area.
        final IntList revids = fileRevDao.getChangeSetRevids(Long.toString(changeList.getId()));
        return (revids != null && !revids.isEmpty());
    }

    private void processChangeSet(P4ChangeList changeList, Set<String> branches) throws DbException, LicensePolicyException {
        if (shouldProcessChangeSet(changeList)) {
            // The changeset carries the changelist id and both DAOs. Author, comment, date and
            // branches are copied from the changelist before ancestry runs.
            final P4ChangeSetImpl changeset = new P4ChangeSetImpl(changeList.getId(), csDAO, fileRevDao);
            changeset.setAuthor(changeList.getAuthor());
            changeset.setComment(changeList.getComment());
            changeset.setDate(changeList.getDate());

            // The set is copied into a list. Its order follows HashSet iteration and is not
            // sorted.
            List<String> csBranches = new ArrayList<String>(branches.size());
            csBranches.addAll(branches);

            changeset.setBranches(csBranches);
            // Ancestry runs before store(), so the changeset is stored after the processor has
            // seen it.
            ancestryProcessor.process(changeset);
            csDAO.store(changeset);

            for (String branchName : branches) {
                // Null or empty branch names stay in the changeset's branch list, but get no
                // Branch record. Each named branch is recorded against this changeset's id.
                if (StringUtils.isNotEmpty(branchName)) {
                    Branch branch = new Branch(branchName, changeset.getId(), null);
                    getCache().storeBranch(branch);
                }
            }
        } else {

            // this is just logged at the debug level
            if (Logs.APP_LOG.isDebugEnabled()) {
                // The formatting is guarded so the message is only built when debug logging is on.
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %d; it does not contain any file revisions in the watched area",
                        getRepositoryInfo().getName(), changeList.getId()));
            }
        }
    }

    /**
     * group multiple revisions together where possible and update p4
     *
     * @param changeList
     * @param importMode
     * @param branches
     * @throws DbException
     * @throws P4ClientException
     */

    private void processFileRevisions(P4ChangeList changeList, boolean importMode, Set<String> branches) throws DbException, P4ClientException, LicensePolicyException {
        // Collects non-binary added files from every action handler in this changelist. Their real
        // line counts are fetched in one pass after the loop.
        Map<P4FileSpec, P4ChangePath> addedFiles = new HashMap<P4FileSpec, P4ChangePath>();

        for (P4ChangePath changePath : changeList.getChangePaths()) {
            // always use the start revision when importing (this will ignore all the delete changesets in the first
            // phase of slurping.

            long changeListId = importMode ? getRepositoryInfo().getStartRev() : changeList.getId();
            // Import mode tests membership at the configured start revision. For example, with
            // start-rev 500 the synthetic changelist 499 is checked as of 500. Excluded paths get
            // no revision and add no branch.
            if (!getRepositoryInfo().isPathInRepo(changePath.getPath(), changeListId)) {
                // the files from this changepath have either:
                // 1. been excluded via the includedPaths list
                // 2. are on the wrong "branch"
                continue;
            }

            // The revision is built before the action is known. processAction then sets added,
            // modify, dead or move flags, line counts and ancestry, and inserts it.
            final P4RevInfo revInfo = createFileRevision(changeList, changePath);
            // process the files one changelist at a time
            processAction(changeList, changePath, revInfo, addedFiles);
            // The branch is collected even when processAction logged and skipped the path, for
            // example for an unknown or null action.
            branches.add(revInfo.getBranch());
        }

        // now go through all the files in this change list and update the line counts
        do {
            // Drains addedFiles in chunks of at most 2000. For example, 4500 entries go out as
            // 2000, 2000 and then 500 through the else branch. Exactly 2000 entries go out as one
            // chunk and the loop ends. An empty map passes once through the else branch, and
            // updateAddedFileLineCounts returns immediately.
            if (addedFiles.size() >= ADDEDFILE_BATCHSIZE) {
                final Map<P4FileSpec, P4ChangePath> batch = new HashMap<P4FileSpec, P4ChangePath>();
                int count = 0;

                // remove items in batch sized chunks, adding them to the next batch update
                final Iterator<Map.Entry<P4FileSpec, P4ChangePath>> i = addedFiles.entrySet().iterator();
                // Each copied entry is removed from addedFiles, so the loop's emptiness test
                // eventually ends it.
                while (i.hasNext()) {
                    final Map.Entry<P4FileSpec, P4ChangePath> entry = i.next();
                    batch.put(entry.getKey(), entry.getValue());
                    i.remove();
                    if (++count >= ADDEDFILE_BATCHSIZE) break; // make sure batch size is not exceeded
                }
                // and update this latest batch
                updateAddedFileLineCounts(changeList.getId(), batch);
            } else {
                // Reached the end of a block (or were be spare capacity), process what we've got.
                updateAddedFileLineCounts(changeList.getId(), addedFiles);
                // Clearing after the final partial chunk is what ends the loop.
                addedFiles.clear();
            }

        } while (!addedFiles.isEmpty());
    }

    private void updateAddedFileLineCounts(final long csid, final Map<P4FileSpec, P4ChangePath> addedFiles) throws P4ClientException {
        // Files are counted in two stages: one multi-file print for most types, then per-file
        // prints for files that stage did not settle.
        if (addedFiles.isEmpty()) return;
        // add all administration files together if possible
        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        // Files reported more than once by the multi-file stream. They are taken out of the
        // processed set, so they count as unsettled.
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();

        // unicode and utf16 files are not streamed together with the other files
        final Map<P4FileSpec, P4ChangePath> multiStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();
        // unicode and utf16 files always go through the per-file path, where the line counter can
        // apply a character mode.
        final Map<P4FileSpec, P4ChangePath> nonStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();

        for (Map.Entry<P4FileSpec, P4ChangePath> entry : addedFiles.entrySet()) {
            String fileType = entry.getValue().getFileType();
            if (fileType.equals("unicode") || fileType.equals("utf16"))
                nonStreamFiles.put(entry.getKey(), entry.getValue());
            else
                multiStreamFiles.put(entry.getKey(), entry.getValue());
        }

        // The first report of a file writes its line count. A repeat report only marks the file as
        // a duplicate. Database failures are logged rather than thrown, so one bad file does not
        // stop counting for the rest of the stream.
        P4MultiLineCountStream.CountVisitor countVisitor = new P4MultiLineCountStream.CountVisitor() {
            public void visit(final P4FileSpec file, final int count) {
                // the same file may be reported more than once
                if (processedFiles.contains(file))
                    duplicateFiles.add(file);  // remember it so you can remove the entry from addedFiles
                else {
                    processedFiles.add(file);
                    try {
                        updateLineCount(file, count, csid, addedFiles.get(file));
                    } catch (DbException e) {
                        Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to update line count for : " + file);
                    }
                }
            }
        };

        // The counting stream splits the combined print output into per-file line counts and calls
        // countVisitor for each file. It also feeds the diff text cache for this changelist.
        P4MultiLineCountStream output = new P4MultiLineCountStream(multiStreamFiles, getDiffTextCache(), csid, countVisitor);

        // With multi-print disabled this block is skipped. multiStreamFiles then stays non-empty
        // (if there were any), and every added file goes through the per-file path below.
        if (p4RepInfo.isMultiPrintEnabled()) {
            try {
                getClient().streamMultipleContent(multiStreamFiles.keySet(), new P4Visitor.ProcessOutputVisitor() {
                    public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                        try {
                            // The whole process output is copied into the counting stream. The
                            // input is closed in every case, and I/O failures are rethrown
                            // wrapped.
                            IOHelper.copyStream(is, output);
                        } catch (IOException e) {
                            throw new RuntimeWrappedException(e);
                        } finally {
                            IOHelper.close(is);
                        }
                    }
                });
            } catch (P4ClientException e) {
                // one or more of the files may have failed.
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Multiple streaming failed", e);
            }
            finally{
                // The counting stream is closed even when the print failed. Files it did not
                // report stay in multiStreamFiles.
                IOHelper.close(output);
            }

            getDiffTextCache().finishFileRevision();

            // finally, delete handled files from the modified files list
            processedFiles.removeAll(duplicateFiles);
            // Only files reported exactly once are removed. Example: A reported once and B
            // reported twice gives processedFiles {A}, leaving multiStreamFiles {B}, so the
            // fallback below runs.
            multiStreamFiles.keySet().removeAll(processedFiles);
        }

        Map<P4FileSpec, P4ChangePath> files;

        // if any streamed files were not handled, fall back to all added files
        if (!multiStreamFiles.isEmpty()) {
            // If any streamed file is unsettled, every added file is recounted one at a time,
            // including those already counted and the unicode ones. Otherwise only the unicode and
            // utf16 files are.
            files = new HashMap<P4FileSpec, P4ChangePath>(addedFiles);
        } else {
            files = new HashMap<P4FileSpec, P4ChangePath>(nonStreamFiles);
        }

        // for any remaining files, use non streaming
        if (!files.isEmpty()) {
            for (Map.Entry<P4FileSpec, P4ChangePath> entry : files.entrySet()) {
                final P4FileSpec file = entry.getKey();
                final P4ChangePath changePath = entry.getValue();

                try {
                    // One print per file. Each file's content goes through a line counter wired to
                    // the diff text cache.
                    getClient().streamContent(file, null, new P4Visitor.ProcessOutputVisitor() {
                        public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                            // The counter reads BYTES by default. It switches to BOM only when the
                            // server is not in unicode mode and the file type is exactly
                            // "unicode". utf16 files stay in BYTES mode.
                            LineCountingInputStream.CharMode charMode = LineCountingInputStream.CharMode.BYTES;
                            if (!p4RepInfo.isUnicode()) {
                                String fileType = changePath.getFileType();
                                if (fileType.equals("unicode"))
                                    charMode = LineCountingInputStream.CharMode.BOM;
                            }
                            // The start and finish calls on the diff text cache bracket each file,
                            // so collected text is attributed to this change path.
                            getDiffTextCache().startFileRevision(true, changePath);
                            LineCountingInputStream lcis = new LineCountingInputStream(is, charMode, getDiffTextCache());
                            try {
                                lcis.readFully();

                                if (files.containsKey(file))
                                    updateLineCount(file, lcis.getLineCount(), csid, files.get(file));
                            } catch (Exception e) {
                                // Any read or database failure is wrapped and caught just below.
                                // The failure is logged at debug level and the loop moves on to
                                // the next file.
                                throw new RuntimeWrappedException(e);
                            } finally {
                                IOHelper.close(lcis);
                            }
                            getDiffTextCache().finishFileRevision();
                        }
                    });
                } catch (RuntimeWrappedException e) {
                    // failures while reading the content are ignored
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                } catch (P4ClientException e) {
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                }
            }
        }
    }

    private void updateLineCount(final P4FileSpec p4FileSpec, final int lineCount, final long csid, final P4ChangePath p4ChangePath) throws DbException {
        // The key is rebuilt from the depot path and changelist id, and must match the key the
        // revision was inserted under, as mapped by getLocalPath for the same changelist.
        final Path repoPath = getRepositoryInfo().getLocalPath(p4FileSpec.getPath(), csid);

        RevInfoKey key = new RevInfoKey(repoPath, Long.toString(csid));
        // The counted total is passed twice, with zero removed, because an added file's whole
        // content counts as added lines. This replaces the estimate processAdd set from added
        // minus removed.
        fileRevDao.updateLineCount(key, lineCount, lineCount, 0);
        fileRevDao.getCommonRevInfoDAO().updateTmpDiffAddedFile(key, p4ChangePath.getTmpDiffAddedFile());

        if (getFeatures().isStoreDiffs()) {
            // When diffs are stored, an added file gets one hunk, Hunk(0, 0, 0, lineCount), built
            // from the counted total.
            Hunk hunk = new Hunk(0, 0, 0, lineCount);
            fileRevDao.addHunk(key, hunk);
        }
    }

    /**
     * Gets fixed job info for the given change lists
     *
     * @param changeLists
     * @return Map of job name and associated data
     * @throws P4ClientException
     */
    private Map<String, P4Job> getJobInfo(Long2ObjectMap<P4ChangeList> changeLists) throws P4ClientException {
        // Collects job details for every fix across the changelists. containsKey skips names
        // already fetched, so each distinct job costs one server call.
        Map<String, P4Job> jobs = new HashMap<String, P4Job>();
        for (P4ChangeList changeList : changeLists.values()) {
            for (P4Fix p4Fix : changeList.getFixes()) {
                String jobName = p4Fix.getJobName();
                if (!jobs.containsKey(jobName)) {
                    jobs.put(jobName, getClient().getJob(jobName));
                }
            }
        }
        return jobs;
    }

    private void processAction(final P4ChangeList changeList, P4ChangePath changePath, final P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        // A path with no action is logged and skipped. No revision is inserted, although the
        // caller still records its branch.
        if (changePath.getAction() == null) {
            Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No action on " + changePath + " in change list: " + changeList);
            return;
        }

        try {

            String action = changePath.getAction();
            if (action.equals("add")) {
                // An "add" whose integration action is "branch" follows the branch path, so it can
                // link to its source.
                if (changePath.getIntegrationAction() != null && changePath.getIntegrationAction().equals("branch")) {
                    processBranch(changeList, changePath, revInfo, addedFiles);
                } else {
                    processAdd(changeList, changePath, revInfo, addedFiles);
                }
            } else if (action.equals("edit")) {
                processEdit(changeList, changePath, revInfo);
            } else if (action.equals("delete")) {
                processDelete(changeList, changePath, revInfo);
            } else if (action.equals("branch")) {
                processBranch(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("import")) {
                // "import" and "integrate" share one handler. "move/add" and "move/delete" reuse
                // add and delete, which check the action string themselves to set the move flag.
                processIntegrate(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("integrate")) {
                processIntegrate(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("purge")) {
                processPurge(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("move/add")) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("move/delete")) {
                processDelete(changeList, changePath, revInfo);
            } else {
                // An unknown action inserts nothing. The path is only logged.
                Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown action: " + changePath.getAction());
            }
        } catch (DbException e) {
            // Only database errors are logged here, with the path and changelist, before being
            // rethrown. Client and license exceptions pass through unlogged.
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error processing path " + changePath + " in change list " + changeList);
            throw e;
        }
    }

    private void processPurge(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        // A purged revision is stored as an edit when the path already has a latest revision in
        // the cache. Otherwise it is stored as an add, so the path gets its first revision.
        revInfo.setPurged(true);
        if (getCache().getLatestFileRevision(revInfo.getPath()) != null) {
            processEdit(changeList, changePath, revInfo);
        } else {
            // get it to create a new revision number
            processAdd(changeList, changePath, revInfo, addedFiles);
        }
    }

    protected Map<String, P4BranchSpec> getBranchSpecs() {
        return getRepoBranchCache().getBranchSpecs();
    }

    private void processAdd(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        // Marks the revision as added and links it to a source only for a move/add.
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing add in " + changeList.getId() + " for " + changePath);
        revInfo.setAdded(true);

        AncestorLink ancestor = null;
        // The move source is mapped to a local path as of this changelist and looked up by its
        // file revision. If that revision is not in the cache (-1), the file is stored as a plain
        // add with no ancestor.
        if (changePath.getSourceFileSpec() != null && changePath.getAction().equals("move/add")) {
            // the path being moved from may not be 'local'
            // to the repo, but it may have been made local by moving it.
            P4FileSpec sourceFileSpec = changePath.getSourceFileSpec();
            Path sourcePath = getRepositoryInfo().getLocalPath(sourceFileSpec.getPath(), changeList.getId());
            // link to the previous rev if there is one
            int previousRevid = fileRevDao.getRevIdByFileRev(sourcePath, sourceFileSpec.getFileRev());
            if (previousRevid != -1) {
                revInfo.setMove(true);
                ancestor = new AncestorLink(AncestorLink.Type.MOVE, new int[]{previousRevid});
            }
        }

        // Binary files are left out of line counting, so they keep the estimate set below.
        if (!revInfo.isBinary()) {
            addedFiles.put(changePath.getFileSpec(), changePath);
        }

        // Provisional count from the change data. For example, 10 added and 0 removed gives 10.
        // updateAddedFileLineCounts later overwrites it with the counted total for non-binary
        // files.
        revInfo.setLineCount(revInfo.getLinesAdded() - revInfo.getLinesRemoved());
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());

        insertNewRevision(revInfo, ancestor);
    }

    private void processBranch(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing branch in " + changeList.getId() + " for " + changePath);
        // Three outcomes: no source spec means an add; a source outside the watched area means an
        // add for file revision 1, otherwise an edit; a source inside the area means a copy with
        // ancestry.
        if (changePath.getSourceFileSpec() == null) {
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No source path for branch to " + changePath + " in " + changeList.getId());
            processAdd(changeList, changePath, revInfo, addedFiles);
        } else {
            String sourcePath = changePath.getSourceFileSpec().getPath();
            if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
                if (changePath.getFileRev() == 1) {
                    // add if this is the first revision of the file
                    processAdd(changeList, changePath, revInfo, addedFiles);
                } else {
                    processEdit(changeList, changePath, revInfo);
                }
            } else {
                processCopy(changeList, changePath, revInfo, addedFiles);
            }
        }
    }

    private void processCopy(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing copy in " + changeList.getId() + " for " + changePath);
        String sourcePath = changePath.getSourceFileSpec().getPath();

        // get the adjacent change path (and see if it is a delete, in which
        // case this is treated as a move rather than a copy)
        P4ChangePath sourceChangePath = changeList.getChangePath(sourcePath);        
        
        Path sourceRepoPath = getRepositoryInfo().getLocalPath(sourcePath, changeList.getId());
        // The source is looked up by the file revision the integration came from. -1 means that
        // revision is not in the cache.
        int sourceRevId = fileRevDao.getRevIdByFileRev(sourceRepoPath, changePath.getSourceFileSpec().getFileRev());
        // With no source revision there is nothing to link to. An add is used when the destination
        // has no revision or its latest is deleted, otherwise an edit.
        if (sourceRevId == -1) {
            Path destPath = getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId());
            int latestRevId = fileRevDao.getLatestPathRevid(destPath);
            if (latestRevId == -1 || fileRevDao.isDeleted(latestRevId)) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else {
                processEdit(changeList, changePath, revInfo);
            }
            return;
        }

        // There are three possibilities here:

        //   a) if it's a move then the ancestry will be a move ancestry.
        //   b) if it is a file copied from another branch,
        //      then this file will be a "branchpoint"
        //   c) otherwise the ancestry link will be a "copy" revision,
        //      which is more for history tracking - you want to be able
        //      to find out where the file originally came from.

        String sourceBranch = fileRevDao.getBranch(sourceRevId);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] copy branch is " + sourceBranch);

        AncestorLink.Type ancestorType;

        // Ancestry type: MOVE when the source was deleted in the same changelist. Otherwise COPY
        // when the source's stored branch equals this revision's branch, and BRANCHPOINT when they
        // differ.
        if (sourceChangePath != null && sourceChangePath.getAction().equals("delete")) {
            // treat this as a move
            revInfo.setMove(true);
            ancestorType = AncestorLink.Type.MOVE;
        } else {
            revInfo.setCopy(true);
            if (sourceBranch.equals(revInfo.getBranch())) {
                ancestorType = AncestorLink.Type.COPY;
            } else {
                ancestorType = AncestorLink.Type.BRANCHPOINT;
            }
        }

        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] ancestorType is " + ancestorType);

        // The new revision takes the source's line count, and linesAdded is the difference from
        // the destination's current count. Examples: source 120 lines over a live 100-line
        // destination gives +20; over 150 lines it gives -30. A new or deleted destination counts
        // as 0 lines, so the revision is flagged added and gets an addition hunk for all 120
        // lines.
        int sourceLineCount = fileRevDao.getLineCount(sourceRevId);
        int currentLineCount;
        // Latest changelist touching the destination path, or -1 if the path has no revisions yet.
        long lastCsid = fileRevDao.getLatestPathChange(revInfo.getPath());
        if (lastCsid != -1) {
            int lastRevid = fileRevDao.getRevId(revInfo.getPath(), lastCsid);
            if (fileRevDao.isDeleted(lastRevid)) {
                revInfo.setAdded(true);
                currentLineCount = 0;
            } else
                currentLineCount = fileRevDao.getLineCount(lastRevid);
        } else {
            revInfo.setAdded(true);
            currentLineCount = 0;
        }
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] last change for path " + lastCsid);
        revInfo.setLineCount(sourceLineCount);
        revInfo.setLinesAdded(sourceLineCount - currentLineCount);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] src line count " + sourceLineCount);
        if (revInfo.isAdded())
            revInfo.createAdditionHunk();

        // The ancestor link always names exactly one revision: the source.
        AncestorLink ancestor = new AncestorLink(ancestorType, new int[]{sourceRevId});

        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserting new revision for " + changePath);
        int newRevid = insertNewRevision(revInfo, ancestor);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserted new revision for " + changePath + ", rev id = " + newRevid);

    }

    private void processDelete(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing delete in " + changeList.getId() + " for " + changePath);
        // The previous revision is the one just below this file revision at the same path. For
        // example, deleting #3 looks up #2.
        int previousRevid = fileRevDao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);
        revInfo.setLineCount(0);
        revInfo.setDead(true);
        // Only a move/delete that has a source spec is flagged as a move. A plain delete is not.
        if (changePath.getSourceFileSpec() != null && changePath.getAction().equals("move/delete"))
            revInfo.setMove(true);
            
        AncestorLink ancestor = null;

        // With no previous revision, the delete is stored without an ancestor, and linesRemoved
        // keeps the figure from the change data.
        if (previousRevid == -1) {
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing a delete with no previous revision at " + changeList.getId() + " for " + changePath);
        } else {
            // Otherwise the delete links directly to the previous revision, removes all of that
            // revision's lines, and records a hunk for the deletion.
            ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{previousRevid});
            int oldLineCount = fileRevDao.getLineCount(previousRevid);
            revInfo.setLinesRemoved(oldLineCount);
            revInfo.createDeletedHunk();        
        }

        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());

        insertNewRevision(revInfo, ancestor);
    }

    private void processIntegrate(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing integrate in " + changeList.getId() + " for " + changePath);
        // A first file revision becomes a copy when its source is inside the watched area, and an
        // add otherwise. Later revisions branch on the integration action below.
        if (changePath.getFileRev() == 1) {
            P4FileSpec sourceFileSpec = changePath.getSourceFileSpec();
            if (sourceFileSpec != null && getRepositoryInfo().isPathInRepo(sourceFileSpec.getPath(), changeList.getId())) {
                processCopy(changeList, changePath, revInfo, addedFiles);
            } else {
                processAdd(changeList, changePath, revInfo, addedFiles);
            }
        } else {
            String integrationAction = changePath.getIntegrationAction();
            // A null, "merge" or "edit" integration action is stored as an ordinary edit. Only
            // "copy" is checked against the source's location.
            if (integrationAction == null || integrationAction.equals("merge")) {
                processEdit(changeList, changePath, revInfo);
            } else if (integrationAction.equals("copy")) {
                String sourcePath = changePath.getSourceFileSpec().getPath();
                // A copy from outside the watched area has no source revision to link, so it is
                // stored as an edit.
                if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
                    processEdit(changeList, changePath, revInfo);
                } else {
                    processCopy(changeList, changePath, revInfo, addedFiles);
                }
            } else if (integrationAction.equals("edit")) {
                processEdit(changeList, changePath, revInfo);
            } else if (integrationAction.equals("branch")) {
                processBranch(changeList, changePath, revInfo, addedFiles);
            } else if (integrationAction.equals("delete")) {
                processDelete(changeList, changePath, revInfo);
            } else {
                // An unknown integration action inserts nothing. It is only logged.
                Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown integration action: " + integrationAction);
            }
        }
    }

    private void processEdit(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing edit in " + changeList.getId() + " for " + changePath);
        // Looks up the revision just below this file revision at the same path. An edit with no
        // earlier revision is stored without an ancestor and starts from zero lines.
        int previousRevid = fileRevDao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);

        AncestorLink ancestor = null;
        int oldLineCount = 0;

        if (previousRevid != -1 && fileRevDao.isDeleted(previousRevid))
            previousRevid = -1;         // don't link an undeleted version to a deleted version

        if (previousRevid != -1) {
            ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{previousRevid});
            oldLineCount = fileRevDao.getLineCount(previousRevid);
        }
        // The new count adjusts the previous count by the change. Example: 100 lines, +10 and -4
        // gives 106. After a delete, the previous count is treated as 0, so +15 gives 15.
        revInfo.setLineCount(oldLineCount + revInfo.getLinesAdded() - revInfo.getLinesRemoved());

        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());

        revInfo.setModify(true);

        insertNewRevision(revInfo, ancestor);
    }

    private boolean processTags() throws RepositoryClientException, DbException {
        // Single-element arrays let the anonymous visitors update the flag and the counter.
        final boolean[] changed = new boolean[1];
        changed[0] = false;
        final P4RepositoryInfo repoInfo = (P4RepositoryInfo)getRepositoryInfo();
        if (!repoInfo.isSkipLabels()) {
            getStatus().setMessage("Processing labels");
            try {
                final int[] count = new int[1];
                // Labels are visited only for the repository's included paths. Any exception from
                // a label is wrapped and stops the whole visit.
                getClient().visitLabels(getRepositoryInfo().getIncludedPaths(), new P4Visitor.LabelVisitor() {
                    public void visit(P4Label label) {
                        count[0]++;
                        try {
                            final String tag = label.getName();

                            // label names can legitimately contain pound signs,
                            // but they can't be handled consistently.
                            // So issue a warning and skip them.

                            if (tag.contains("#")) {
                                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping label with # character: " + tag);
                                return;
                            }

                            // Each tag stores the label access time seen at its last refresh, or
                            // -1 if none. A label is refreshed only when it has no stored time or
                            // when its access time is newer.
                            long accessTime = fileRevDao.getTagUpdateTime(tag);
                            if (accessTime == -1 || label.getAccessTime() > accessTime) {
                                // if we need to update the tags, remove ones that are still on the file
                                changed[0] = true;
                                // All existing tag rows are removed, then re-added for each file
                                // currently on the label, so files that left the label lose the
                                // tag.
                                fileRevDao.removeTag(tag);
                                getClient().visitLabelFiles(tag, new P4Visitor.FileVisitor() {
                                    public void visit(P4FileSpec fileSpec) {
                                        // The file is mapped to a local path with -1 as the
                                        // changelist, and its revision is looked up by file
                                        // revision number.
                                        Path path = getRepositoryInfo().getLocalPath(fileSpec.getPath(), -1);
                                        int revid = fileRevDao.getRevIdByFileRev(path, fileSpec.getFileRev());
                                            fileRevDao.addTag(revid, tag);
                                    }
                                });
                                // The label is re-read after its files are visited, and the stored
                                // time comes from this second read.
                                label = getClient().getLabel(label.getName());
                                fileRevDao.setTagUpdateTime(label.getName(), label.getAccessTime());

                            }
                        } catch (Exception e) {
                            Logs.APP_LOG.warn("Problem visiting label", e);
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
                getStatus().setMessage("Processed " + count[0] + " labels");
            } catch (RuntimeWrappedException e) {
                // Unwraps client and database failures so callers see their original types. Any
                // other cause becomes a DbException.
                if (e.getCause() instanceof RepositoryClientException)
                    throw (RepositoryClientException)e.getCause();
                else if (e.getCause() instanceof DbException)
                    throw (DbException)e.getCause();

                throw new DbException(e);
            }
        }
        // True only when at least one label was refreshed; processRevisions then commits and
        // counts it as an update.
        return changed[0];
    }

    private void createInitialImport(RevListCache<P4ChangeList> revListCache, long startRevision) throws DbException, LicensePolicyException {
        getStatus().setMessage("Importing initial repository state");

        // if there is a revision, we can create one that represents the repository
        // at that time
        final P4RepositoryInfo repoInfo = (P4RepositoryInfo)getRepositoryInfo();
        try {
            boolean storeDiffs = getFeatures().isStoreDiffs();
            // The detailed start changelist is fetched with the diff text cache attached. This is
            // the base the synthetic import changelist is dated and numbered from.
            Long2ObjectSortedMap<P4ChangeList> changes = getClient().getChangeLists(startRevision, 1, startRevision, true, storeDiffs, getDiffTextCache());
            P4ChangeList baseList = changes.get(startRevision);
            if (baseList == null) {
                // baseList might be null if we tried to retrieve beyond the head of the log
                // so let's grab all the revisions after the start revision and get the oldest of those
                changes = getClient().getChangeLists(startRevision, 0, getClient().getLatestRevision(), false, storeDiffs, getDiffTextCache());
                // Falls back to the smallest id at or after the start. For example, start 500 with
                // changelists 503 and 510 on the server picks 503, which is then fetched in
                // detail.
                SortedSet<Long> revs = new TreeSet<Long>(changes.keySet());
                SortedSet<Long> tail = revs.tailSet(startRevision);
                if (!tail.isEmpty()) {
                    long first = tail.first();
                    changes = getClient().getChangeLists(first, 1, first, true, storeDiffs, getDiffTextCache());
                    baseList = changes.get(first);
                }
            }
            // If no changelist exists at or after the start, no initial import is created.
            if (baseList != null) {
                // create a fake changelist one before the start rev and number all the paths as adds

                final P4ChangeList changeList = new P4ChangeList(baseList.getId() - 1);
                // collect all the files and versions currently in perforce
                getClient().visitRevisionFiles(repoInfo.getBasePath(), changeList.getId(), new P4Visitor.FileVisitor() {
                    // The synthetic changelist's id is the base id minus one, for example 502 for
                    // base 503. Files are listed at that id and filtered by membership at
                    // startRevision - 1.
                    public void visit(P4FileSpec fileSpec) throws RuntimeWrappedException {
                        P4ChangePath changePath = new P4ChangePath(fileSpec);
                        if (repoInfo.isPathInRepo(changePath.getPath(), startRevision - 1)) {
                            changeList.addChangePath(changePath);
                        }
                    }
                });

                // The synthetic changelist borrows the base's client, uses a fixed user and
                // comment, and is dated one unit before the base so it sorts first.
                changeList.setClient(baseList.getClient());
                changeList.setUser("no_author");
                changeList.setDate(baseList.getDate() - 1);
                changeList.addComment("Created by FishEye for initial repository import");

                // A single-entry sorted map is built so addChangeFileInfo can fill in file details
                // for the synthetic changelist.
                Long2ObjectSortedMap<P4ChangeList> changeLists = new Long2ObjectAVLTreeMap<P4ChangeList>();
                changeLists.put(changeList.getId(), changeList);

                getClient().addChangeFileInfo(changeLists, true);
                // Import mode makes path membership checks use the configured start revision.
                processChangeList(changeList, true);
            }

        } catch (P4ClientException e) {
            // Client failures are turned into database exceptions. License exceptions pass through
            // to processRevisions, which turns them into a configuration error.
            throw new DbException(e);
        }
    }

    /**
     * Returns the set of files that have been updated
     *
     * @param startRevision the first revision to examine for new paths
     * @param endRevision   the final changeset to include paths from
     * @return the set of physical path ID's that need to be re-assessed for indexing.
     */
    private SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException {
        // Collects every revision in the changelist range, then the distinct physical path ids
        // those revisions touch.
        SortedIntSet revids = fileRevDao.getRevidsInChangeSetRange(startRevision, endRevision);
        return fileRevDao.getPaths(revids);
    }

    /**
     * For each path, loads the path's latest revision (even one newer than the range) and batches
     * indexable ones into print blocks. After each block it commits a resume marker.
     */
    private void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException {
        int pathIndex = 0;
        int count = physicalPaths.cardinality();

        Object2LongMap<P4FileSpec> contentBlock = new Object2LongOpenHashMap<P4FileSpec>();
        int contentBlockSize = 0;
        Map<P4FileSpec, P4RevInfo> revInfoMap = new HashMap<P4FileSpec, P4RevInfo>();

        for (int physicalPathId = physicalPaths.nextSetBit(0);
             physicalPathId >= 0 && !getStatus().isStopRequested();
             physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {

            pathIndex++;
            Path path = fileRevDao.getPath(physicalPathId);
            // Head is the path's latest change in the cache, which may lie past the range being
            // indexed.
            long csid = fileRevDao.getLatestPathChange(path);
            int revid = fileRevDao.getRevId(path, csid);

            P4RevInfo revision = fileRevDao.load(revid);
            // Missing, binary and deleted heads are skipped, all with the same log reason.
            if (revision == null || revision.isBinary() || revision.isDead()) {
                String reason = "file is binary or deleted";
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Not indexing contents of HEAD of " + path + " as " + reason);
            } else {

                if (revision.getFileType() != 1) {
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Not indexing contents of HEAD of " + path + " as this is not a file");
                } else if (getRepositoryInfo().isOfIndexableSize(path, revision.getFileSize(), revision.getDisplayRevision())) {
                    getStatus().setMessage("Indexing content: " + path + " (" + pathIndex + " of " + count + ")");

                    String serverPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
                    // The block key is the head's server path plus its file revision. The size
                    // kept with it is used to split the combined print output.
                    P4FileSpec fileSpec = new P4FileSpec(serverPath, revision.getFileRev());
                    contentBlock.put(fileSpec, revision.getFileSize());
                    contentBlockSize += revision.getFileSize();
                    revInfoMap.put(fileSpec, revision);
                    // A block is flushed when it reaches the client's file limit or byte limit.
                    // For example, with a limit of 100 files, the 100th queued file triggers the
                    // print.
                    if (contentBlock.size() >= getClient().getMaxPrint() || contentBlockSize >= getClient().getMaxPrintBytes()) {
                        indexContentBlock(contentBlock, revInfoMap);
                        contentBlock.clear();
                        contentBlockSize = 0;
                        revInfoMap.clear();

                        // commit every block
                        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, physicalPathId);
                        getCache().commit();
                        BitSets.clear(physicalPaths, 0, physicalPathId);
                    }
                }
            }
        }
        // The final partial block is indexed, which may be empty. The resume marker is then reset
        // to -1 and all remaining bits are cleared.
        indexContentBlock(contentBlock, revInfoMap);
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
        getCache().commit();
        BitSets.clear(physicalPaths, 0, physicalPaths.length() + 1);
    }

    private void indexContentBlock(final Object2LongMap<P4FileSpec> contentMap, final Map<P4FileSpec, P4RevInfo> revInfoMap) {
        // add all administration files together if possible
        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();

        try {
            P4Visitor.ProcessOutputVisitor visitor = new P4Visitor.ProcessOutputVisitor() {
                public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                    try {
                        // The demuxer splits one multi-file print into per-file streams, using
                        // contentMap's file specs and sizes.
                        P4InputDemuxer demuxer = new P4InputDemuxer(watchdog, is, contentMap, new P4InputDemuxer.Callback() {
                            public void processFile(P4FileSpec file, InputStream is) {
                                // the same file may be reported more than once
                                if (processedFiles.contains(file))
                                    duplicateFiles.add(file);  // remember it so you can remove the entry from revInfoMap
                                else try {
                                    processedFiles.add(file);
                                    // No charset is given, so the reader decodes with the platform
                                    // default, unlike the file-by-file path, which uses the
                                    // cache's text encoding.
                                    Reader in = new BufferedReader(new InputStreamReader(is));
                                    P4RevInfo revInfo = revInfoMap.get(file);
                                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing streamed content of " + revInfo.getRevInfoKey());
                                    getRepositoryIndexer().indexContent(revInfo, in);
                                } catch (Exception e) {
                                    // A failure on one file is logged and the demuxer continues
                                    // with the next.
                                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing " + file, e);
                                }
                            }
                        });
                        demuxer.process();
                    } catch (P4ClientException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (IOException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            };

            // Files settled by the multi-file print are removed from revInfoMap. With multi-print
            // disabled, nothing is removed, and every file is exported one at a time.
            if (p4RepInfo.isMultiPrintEnabled()) {
                getClient().streamMultipleContent(contentMap.keySet(), visitor);
                processedFiles.removeAll(duplicateFiles);
                revInfoMap.keySet().removeAll(processedFiles);
            }

            if (!revInfoMap.isEmpty()) {
                // some files have errors which will be ignored
                indexContentFileByFile(revInfoMap);
            }

        } catch (P4ClientException e) {
            // If the multi-file print fails, files it already settled are removed and the rest
            // fall back to per-file export.
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Problem streaming content for indexing", e);
            processedFiles.removeAll(duplicateFiles);
            revInfoMap.keySet().removeAll(processedFiles);
            if (!revInfoMap.isEmpty()) {
                indexContentFileByFile(revInfoMap);
            }
        }

    }

    private void indexContentFileByFile(Map<P4FileSpec, P4RevInfo> revInfoMap) {
        for (Map.Entry<P4FileSpec, P4RevInfo> entry : revInfoMap.entrySet()) {
            File contentFile = null;
            P4RevInfo revision = entry.getValue();
            try {
                // Each revision gets its own temporary file in the repository's temp directory.
                // The file is deleted in the finally block whether or not indexing worked.
                contentFile = File.createTempFile("fisheye", null, getRepositoryInfo().getRepoTempDir());
                boolean exported = false;

                try {
                    // The changelist id is parsed from the revision key, and is used to map the
                    // local path back to a server path for the export.
                    long csid = Long.parseLong(revision.getRevInfoKey().getRev());
                    String repoPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
                    exported = getClient().exportContent(repoPath, contentFile, revision.getP4ChangeSetId());
                } catch (RepositoryClientException e) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error exporting content for indexing", e);
                }

                // A failed export is skipped with a warning. An export that reported success but
                // left no file is logged as an error.
                if (!exported) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping " + revision.getPath() + " as content is not available");
                } else if (!contentFile.exists()) {
                    Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Not indexing contents of " + revision.getPath() + " because content was not exported");
                } else {
                    // The stored text encoding for this revision decides how the exported file is
                    // decoded.
                    Charset encoding = getCache().getTextEncoding(revision.getRevInfoKey());
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing content of " + revision.getRevInfoKey());
                    getRepositoryIndexer().indexContent(revision, contentFile, encoding);
                }
            } catch (Throwable e) {
                // Any Throwable is caught, so one failing revision never stops the rest.
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing content for " + revision);
            } finally {
                IOHelper.deleteFile(contentFile);
            }
        }
    }

    public void stop() {
        // Cancels only a client that has already been allocated; otherwise nothing happens.
        if (client != null) getClient().cancel();
    }

    private String updateChangesets(final long start, final long end)
            throws DbException, RepositoryClientException, LicensePolicyException {
        String resultMessage = null;
        boolean rollbackRequired = false;
        try {
            // Re-fetches stored changesets in the given range from the server and re-indexes them,
            // all in one transaction.
            LongSet changesets = getCache().getChangesets(start, end);
            long first = -1;
            long last = -1;
            //assume failure until everything has succeeded
            rollbackRequired = true;
            for (LongIterator i = changesets.iterator(); i.hasNext();) {
                long csid = i.nextLong();

                // The minimum and maximum ids are tracked, so the set's iteration order does not
                // matter.
                if (first == -1 || first > csid) first = csid;
                if (last == -1 || last < csid) last = csid;
                Logs.APP_LOG.debug("Updating revision:" + csid);

                // Each changeset is reloaded from the server by id and written back through the
                // cache.
                final P4ChangeSetImpl changeSet = getCache().getChangeSet(Long.toString(csid));
                updateChangeSet(getCache(), changeSet);
            }

            // The reindex covers the whole span from the lowest to the highest updated id, as an
            // update. No changesets in range means no reindex.
            if (first != -1 && last != -1) {
                Logs.APP_LOG.debug(String.format("Reindexing changesets %s - %s", first, last));
                indexChangeSets(first, last, true);
            } else {
                Logs.APP_LOG.info(String.format("No changesets found to update between %s and %s", start, end));
            }

            getCache().commit();
            rollbackRequired = false;
        } finally {
            if (rollbackRequired) {
                resultMessage = "Some updates were rolledback due to error";
                getCache().rollback();
            }
        }
        return resultMessage;
    }

    private void updateChangeSet(P4Cache cache, P4ChangeSetImpl changeSet) throws P4ClientException, DbException, LicensePolicyException {
        // Fetches the current server copy of the changelist, then has the cache apply it to the
        // stored changeset.
        P4ChangeList changeList = getClient().getChangeList(changeSet.getLongId());
        cache.updateChangeSet(changeSet, changeList);        
    }


    protected boolean updateLocalRepoClone() throws ConfigException {
        // Always false: there is no local clone to update.
        return false;
    }

    protected void doSlurpTransaction(boolean updateOccurred) throws DbException, ConfigException {
        // Reset on every transaction, so a stale value from an earlier run is never reused.
        latestRevision = -1;

        // With no local update, one server call decides whether to scan. A latest changelist
        // beyond the last seen forces an update, and a failed call forces one too.
        if (!updateOccurred)
            try {
                latestRevision = getClient().getLatestRevision();

                // we know there has been an update even though there has been no local activity
                if (latestRevision > csDAO.getLatestChangelistSeen())
                    updateOccurred = true;

            } catch (P4ClientException e) {
                Logs.APP_LOG.debug("Unable to get latest revision, forcing update", e);
                updateOccurred = true;
            }

        // processRevisions reuses latestRevision when it is set, so the server is asked for the
        // head changelist once per transaction.
        super.doSlurpTransaction(updateOccurred);

        // Stores whatever value the field holds after the superclass call. processRevisions fills
        // it in when it starts at -1.
        csDAO.setLatestChangelistSeen(latestRevision);

    }


    public long reindexChangesets(final Long endChangesetP4Id, final EggTimer eggTimer) throws DbException {
        // A null end means start from the last slurped changelist (phase 1).
        final long endChangesetId = (endChangesetP4Id == null) ? getPhase1Revision() : endChangesetP4Id;

        long batchEndChangesetId = endChangesetId;
        // Changesets are reindexed newest first in batches of up to 1000 ids at or below the batch
        // end.
        final long number = 1000;
        while (batchEndChangesetId > -1 && batchEndChangesetId > 0) {
            // check status before hitting the db
            getStatus().throwOnStopRequested();

            // The true flag asks for reverse order, so the set runs newest to oldest.
            final LongLinkedOpenHashSet changesets = csDAO.getP4ChangeSetIdsWithLimit(batchEndChangesetId, number, true);
            final int changesetCount = changesets.size();
            if (changesetCount > 0) {
                final Long startBatchChangeSetId = changesets.last(); // this will be tail, as reverse sort order was used
                setStatusReindexingChangesets(batchEndChangesetId, startBatchChangeSetId);
                // Each batch is reindexed as an update, so the path index is refreshed too.
                indexChangeSets(startBatchChangeSetId, batchEndChangesetId, true, changesets);

                // On timeout, returns the oldest id in the batch just done, so a caller can resume
                // below it.
                if (eggTimer.isTimeExpired()) {
                    return startBatchChangeSetId;
                }
            }
            // A short batch means no older changesets remain. Otherwise the end is stepped down by
            // the batch count; for example, 5000 with 1000 ids returned becomes 4000.
            if (changesetCount < number) {
                return -1;    // we're done
            }

            // not time expired yet
            batchEndChangesetId -= changesetCount;
        }

        return -1;
    }

    protected void resetScmMetaData() throws DbException {
        // if we've deleted content, we should ensure we'll reindex from the beginning
        setPhase2Revision(0);

        // Both resume markers go back to -1, and phase 2 goes back to 0, so the metadata and
        // content phases restart from changelist 1.
        getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID.value, -1);
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
    }

    public long getPhase1Revision() throws DbException {
        // The last changelist fully slurped and committed by processRevisions. 0 means no slurp
        // has completed, which triggers the initial-slurp setup.
        return getCache().getScanProperty(CommonProperties.PHASE1_SLURP.value, 0);
    }

    private void setPhase1Revision(long latestPhase1Revision) throws DbException {
        getCache().setScanProperty(CommonProperties.PHASE1_SLURP.value, latestPhase1Revision);
    }

    public long getPhase2Revision() throws DbException {
        // Advanced only by processContent after content indexing succeeds. The metadata and
        // content phases both cover phase 2 + 1 to phase 1.
        return getCache().getScanProperty(CommonProperties.PHASE2_SLURP.value, 0);
    }

    private void setPhase2Revision(long latestPhase2Revision) throws DbException {
        getCache().setScanProperty(CommonProperties.PHASE2_SLURP.value, latestPhase2Revision);
    }

    protected boolean processRevisions() throws RepositoryClientException, DbException, ConfigException {

        // Reuses the head changelist fetched in doSlurpTransaction. Only an unset value (-1)
        // triggers another server call.
        if(latestRevision == -1) {
            latestRevision = getClient().getLatestRevision();
        }
        P4Cache cache = getCache();

        // If the cache has just been created, do a full slurp on 1st time
        boolean createOnDemand;
        long startRevision;
        // A phase-1 marker of 0 means this is the first slurp.
        boolean initialSlurp = getPhase1Revision() == 0;

        if (initialSlurp) {
            // The first slurp starts at changelist 1, raised to the configured start-rev when that
            // is higher. A head below 1 that is not 0 is raised to 1.
            long firstRev = 1;
            // in perforce if you attempt to get revision 2 but the latest revision is 1
            // it will fail, so we'll fool it into getting the last revision
            if (latestRevision != 0 && latestRevision < firstRev)
                latestRevision = firstRev;

            // determine if we are creating on demand
            createOnDemand = determineCreateOnDemand(firstRev);

            // For example, start-rev 500 makes 500 the first changelist slurped.
            if (firstRev < getRepositoryInfo().getStartRev())
                firstRev = getRepositoryInfo().getStartRev();

            startRevision = firstRev;
        } else {
            // always resume from the next changelist not processed
            startRevision = getPhase1Revision() + 1;

            // determine if the repository is being created on demand - if
            // this option has never run in the previous phases of indexing over
            // this repository, then the earliest revision is not taken into account.
            if (cache.hasScanProperty(CommonProperties.CREATE_ON_DEMAND.value))
                createOnDemand = cache.getScanProperty(CommonProperties.CREATE_ON_DEMAND.value, 0) == 1;
            else {
                // Resumed scans reuse the stored create-on-demand flag. If it was never stored, it
                // is recomputed against changelist 1 and stored.
                createOnDemand = determineCreateOnDemand(1);
            }
        }

        // A start-rev beyond the server's head is a configuration error. For example, start-rev
        // 900 with head 850 fails here.
        if (getRepositoryInfo().getStartRev() > latestRevision) {
            throw new ConfigException("The start-rev value [" + getRepositoryInfo().getStartRev() +
                    "] is not in the repository range [" + latestRevision + "]");
        }

        // The initial import is only done on initial slurps.
        if (initialSlurp && createOnDemand && getRepositoryInfo().getImportMode() != ImportMode.NO_IMPORT) {
            // if this is the first block, patch it up so we get the adds and any deletes from the first revision
            long start = startRevision - 1;
            // The initial import needs the changelist just before the start prefetched. For
            // example, start 500 prefetches 499 to 500.
            if (start < 0) start = 1;
            updateRevList(start, startRevision);
            try {
                // The import runs only on the first slurp, with a start-rev above 1 and an import
                // mode other than NO_IMPORT.
                createInitialImport(revListCache, startRevision);
            } catch (LicensePolicyException e) {
                // An import that breaks license limits stops the scan as a configuration error.
                Logs.APP_LOG.error("Unable to import initial state of repository as it exceeds license limits", e);
                throw new ConfigException(e);
            }
        }

        // Prefetches summaries up to the head. The loop below consumes this cache.
        updateRevList(startRevision, latestRevision);

        getStatus().clearEngineError();

        long commitBlockSize = getCommitBlockSize();
        // local used to determine if any database writes were made in this slurp session
        boolean updateOccurred = false;
        // Each pass slurps one block, indexes its changesets, then commits the phase-1 marker
        // together with the block's data.
        while (!revListCache.isEmpty() && !getStatus().isStopRequested()) {
            long start = revListCache.getStartRevision();
            // The block's end comes from the prefetched cache, sized by the commit block size.
            long end = revListCache.getBlockEnd(commitBlockSize);

            long lastProcessed = slurpRevisionBlock(start, end);
            // Nothing processed, or a stop request, ends the loop without committing this block's
            // marker.
            if (lastProcessed == -1 || getStatus().isStopRequested())
                break;

            getStatus().setMessage("Committing changes from " + start + " - " + lastProcessed);
            Logs.APP_LOG.debug("Committing changes up to revision " + lastProcessed);

            // This indexing does not count as an update, so the path index is not touched here.
            // indexBatch in the metadata phase handles paths for these changesets.
            indexChangeSets(start, lastProcessed, false);

            // The marker is written before commit, so it lands in the same transaction as the
            // block's rows.
            setPhase1Revision(lastProcessed);
            cache.commit();
            updateOccurred = true;

            // throw away from the where we got up to
            revListCache.removeUpto(lastProcessed + 1);

            // ensure the list is pre-populated
            if (revListCache.isEmpty())
                updateRevList(lastProcessed + 1, latestRevision);
        }

        getStatus().setMessage("");
        // Labels are processed once after all changelists, and only when not stopped. The cache is
        // committed only if a label actually changed.
        if (!getStatus().isStopRequested() && processTags()) {
            cache.commit();
            updateOccurred = true;
        }

        // any changes made? Carry on with cross-repo indexing
        if (!getStatus().isStopRequested() && updateOccurred) {
            // Any change moves the cache on to the metadata phase.
            cache.setIndexingPhase(IndexingState.INDEXING_METADATA);
        }

        return updateOccurred;
    }

    private void indexChangeSets(final long start, final long end, boolean isUpdate) throws DbException {
        // The database returns changesets oldest first, so they are wrapped in reverse before
        // indexing.
        LongLinkedOpenHashSet changesets = fileRevDao.getChangeSets(start, end);

        // queries return sort by oldest to newest, indexer _requires_ newest to oldest
        indexChangeSets(start, end, isUpdate, new ReversedLongSortedSet(changesets));
    }

    private void indexChangeSets(final long start, final long end, boolean isUpdate, final Collection<Long> changesets) {
        // An empty range does nothing, not even start the timer.
        if (changesets.isEmpty()) return;

        // The timer brackets changeset, author, branch and (for updates) path indexing.
        final Timer timer = startIndexingTimer(start, end);

        // The list passed to the changeset indexer is then handed to the branch indexer and, for
        // updates, the path indexer.
        final List<String> indexableChangeSets = new ArrayList<String>();

        // on updates, check whether legacy changesets need special handling
        final boolean hasPre24Changesets = isUpdate && indexingContext.getCrossRepLuceneIndex()
                .getRescanStatus(getCache()).needsPre24ChangesetHandling();
        // Special handling for older changesets is checked only on updates, because it queries the
        // index's rescan status.
        getChangesetIndexer().indexChangesetsAndAuthors(((P4Cache) getCache()).getCrossRepLuceneConnection(), getCache(),
                Iterables.transform(changesets, Functions.toStringFunction()), getStatus(), isUpdate,
                indexableChangeSets, hasPre24Changesets);

        // finally the branch index, onwards to path-index stage.
        getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(indexableChangeSets, ((P4Cache) getCache()).getBranches(),
                getCache(), getStatus());

        // Only updates refresh the path index here. New changesets get their paths indexed in the
        // metadata phase.
        if (isUpdate) {
            getPathCrossRepoIndexer().indexPathsForChangeSetIds(getRepositoryInfo().getRepositoryName(), getCache(), indexableChangeSets, getPathMatcher(), getStatus());
        }
        stopIndexingTimer(timer, changesets.size());
    }

    private boolean determineCreateOnDemand(long firstRev) throws DbException {
        // determine if the repository is being created on demand
        boolean createOnDemand = firstRev < getRepositoryInfo().getStartRev();
        // The flag is stored as 1 or 0, so later resumed scans read it back instead of recomputing
        // it.
        getCache().setScanProperty(CommonProperties.CREATE_ON_DEMAND.value, createOnDemand ? 1 : 0);
        return createOnDemand;
    }

    protected boolean processMetadata() throws DbException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            // The range runs from just after phase 2 up to phase 1. For example, phase 2 at 300
            // and phase 1 at 500 gives 301 to 500.
            long startRevision = getPhase2Revision() + 1;
            long latestRevision = getPhase1Revision();

            if (startRevision <= latestRevision) {
                // Phase 2: index the file revision and changesets - this could be cancelled
                // while clients issue requests against the partially updated view

                indexMetadata(startRevision, latestRevision);

                // indexRevisions commits after every batch, so this rollback only discards writes
                // since the last batch commit. The stored marker lets the next run skip committed
                // batches.
                if (isStopRequested()) {
                    // we need to rollback as the changesets may be only partially indexed
                    getCache().rollback();
                } else {
                    getCache().commit();
                    updateOccurred = true;
                }
            }
        }

        // The phase moves to content indexing whenever not stopped, even when the range was empty.
        if (!getStatus().isStopRequested()) {
            getCache().setIndexingPhase(IndexingState.INDEXING_CONTENT);
            getCache().commit();
        }
        return updateOccurred;
    }

    protected boolean processContent() throws DbException, IOException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            long startRevision = getPhase2Revision() + 1;
            long latestRevision = getPhase1Revision();

            // Same range as the metadata phase, because phase 2 advances only here.
            if (startRevision <= latestRevision) {
                // Phase 3: index the file content - this could be cancelled
                // while clients issue requests against the partially updated view

                indexContent(startRevision, latestRevision);

                if (!getStatus().isStopRequested()) {
                    // Success moves phase 2 up to phase 1, so the next content run starts after
                    // this range.
                    setPhase2Revision(latestRevision);
                    getCache().commit();
                    updateOccurred = true;
                } else {
                    // A stop rolls back whatever was not committed, and phase 2 stays put.
                    getCache().rollback();
                }
            }
        }

        if (!getStatus().isStopRequested()) {
            // The phase returns to processing revisions when not stopped, closing the cycle.
            getCache().setIndexingPhase(IndexingState.PROCESSING_REVISIONS);
            getCache().commit();
        }
        return updateOccurred;
    }

    private void updateRevList(final long startRevision, final long endRevision) throws RepositoryClientException {
        // Cached entries below the start are dropped first, so the cache never serves changelists
        // already committed.
        revListCache.removeUpto(startRevision);

        // do not go ahead and update if we already have up to this point
        long lastCached = revListCache.getEndRevision();
        // Nothing to fetch when the cache already ends at the requested end.
        if (lastCached == endRevision)
            return;

        long searchStart;
        // An empty cache (-1) fetches from the start. Otherwise the fetch continues after the last
        // cached id; for example, cached to 1200 with end 1500 fetches 1201 to 1500.
        if (lastCached == -1) {
            searchStart = startRevision;
        } else {
            searchStart = lastCached + 1;
        }

        // check if we have (or need) any updates
        if (searchStart <= endRevision) {
            Long2ObjectMap<P4ChangeList> newEntries = getRevList(searchStart, endRevision);
            // getRevList can return null when no fetch succeeded or the range was empty. The cache
            // is then left as it is.
            if (newEntries != null) {
                revListCache.add(newEntries);
            }
        }
    }


    public RepositoryInfo getRepositoryInfo() {
        return p4RepInfo;
    }

    public void indexMetadata(long startChangeset, long endChangeset) throws DbException {
        Timer timer = new Timer("Indexing revision metadata from changeset " + startChangeset + ":" + endChangeset);
        getStatus().setMessage("Indexing revision metadata from changeset " + startChangeset + " to " + endChangeset);
        // Resumes from the marker indexRevisions commits per batch. For example, start 301 with
        // marker 350 begins at 350, and the loop includes 350 again.
        long lastChangeset = getCache().getScanProperty(CommonProperties.META_LASTCHANGESETID.value, -1);
        long start = System.currentTimeMillis();
        indexRevisions(Math.max(startChangeset, lastChangeset), endChangeset);
        // Used only in the debug log line below.
        long numChangesets = (endChangeset - Math.max(startChangeset, lastChangeset));
        Logs.APP_LOG.debug("[" + getRepoName() + "]   metadata index took: " + ((System.currentTimeMillis() - start) / 1000) + "s. " + numChangesets + " changesets");
        timer.end();
    }

    private void indexRevisions(long startChangeset, long endChangeset) throws DbException {
        int count = 0;
        int totalPending = 0;

        // Used only for progress messages. It drops by one for each id with no stored changeset.
        long total = (endChangeset - startChangeset + 1);
        List<RevidChangeSet> changesets = new LinkedList<RevidChangeSet>();

        int batchSize = BATCH_SIZE;

        for (long i = startChangeset; i <= endChangeset && !getStatus().isStopRequested(); i++) {
            // Changeset ids are looked up as decimal strings. Gaps in the numbering simply return
            // null.
            RevidChangeSet cs = (RevidChangeSet) csDAO.load(Long.toString(i));

            if (cs != null) {
                changesets.add(cs);
                // Each changeset weighs its revision count plus one. For example, changesets with
                // 150 and 249 revisions weigh 151 + 250 = 401, which reaches 400 and flushes after
                // the second.
                totalPending += (cs.getRevisionInfosCount() + 1);
                count++;
            } else {
                total--;
            }

            // do not split a changelist across calls - this is cleaner in the case of something going wrong
            // and a partial commit is made.
            if (totalPending >= batchSize || i == endChangeset) {
                // A batch is also flushed at the range end, even when it is empty.
                getStatus().setMessage("Indexing revision metadata item " + count + " of " + total);

                indexBatch(changesets);
                changesets.clear();
                totalPending = 0;
                // The marker is the last id in the flushed batch, committed with it so
                // indexMetadata can resume after a stop.
                getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID.value, i);
                getCache().commit();
            }
        }
        getCache().commit();

        Logs.APP_LOG.info(getRepoName() + " finished indexing revisions: " + startChangeset + " - " + endChangeset);
    }

    public void indexContent(final long startRevision, final long endRevision) throws DbException, IOException {
        final Timer timer = new Timer("Indexing content " + startRevision + ":" + endRevision);
        // With content indexing off, nothing is deleted or indexed, but processContent still
        // advances phase 2.
        if (getRepositoryInfo().isContentIndexingEnabled()) {

            getStatus().setMessage("Indexing content from changeset " + startRevision + " to " + endRevision);

            // All paths touched in the range, reduced below by the resume marker.
            SortedIntSet physicalPaths = getPhysicalPaths(startRevision, endRevision);

            long lastPathId = getCache().getScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
            // Paths up to the last committed path id are skipped, resuming a content run that
            // committed some blocks.
            if (lastPathId != -1)
                BitSets.clear(physicalPaths, 0, lastPathId);

            boolean indexedOk = false;
            try {
                // Any content of deleted files needs to be purged before we reindex the
                // new content.
                deleteContent(physicalPaths);
                // Old content is deleted for every remaining path before any head content is
                // indexed again.
                indexUpdatedContent(physicalPaths);
                if (!getStatus().isStopRequested())
                    indexedOk = true;
            } finally {
                // On an exception or a stop, content is deleted again for paths still set, so no
                // half-indexed content stays behind.
                if (!indexedOk) {
                    // we don't want a partial update of content
                    deleteContent(physicalPaths);
                }
            }
        }
        timer.end();
    }


    private void indexBatch(final List<RevidChangeSet> changesets) throws DbException {
        try {
            // Path indexing runs first, then the cross-repository branch index for the same
            // changesets. Any failure becomes a DbException.
            final Timer timer = new Timer("Indexing metadata batch sized " + changesets.size());

            // now go through all the updated file revisions and add them to the
            // appropriate path index.
            getPathCrossRepoIndexer().indexPathsForChangeSets(
                    getRepositoryInfo().getRepositoryName(), changesets, getPathMatcher(), getStatus());

            // and finally global cross-repository branch-changeset index.
            getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(
                    Iterables.transform(changesets, ChangeSet.TO_CSID), ((P4Cache) getCache()).getBranches(), getCache(), getStatus());

            timer.end();
        } catch (Exception e) {
            throw new DbException("error in metadata scanning", e);
        }
    }

    private void deleteContent(SortedIntSet paths) throws DbException {
        // Nothing is deleted unless the index holds content documents.
        if (getRepositoryIndexer().hasContentDocuments()) {
            // delete in chunks
            SortedIntSet subset = new SegmentedIntSet();
            // Deletes in chunks of 1001 ids. A stop request ends the scan early, but the chunk
            // collected so far is still deleted.
            for (int pathId = paths.nextSetBit(0); pathId >= 0 && !getStatus().isStopRequested(); pathId = paths.nextSetBit(pathId + 1)) {
                subset.set(pathId);
                if (subset.cardinality() > MAX_DELETE_SIZE) {
                    deleteContentSubSet(subset);
                    subset = new SegmentedIntSet();
                }
            }
            // The last partial chunk is deleted too, even if it is empty.
            deleteContentSubSet(subset);
        }
    }

    private void deleteContentSubSet(SortedIntSet physicalPaths) throws DbException {
        // The set of physical paths to purge from an index is easy to build,
        // as we already have all the identifiers.
        Collection<Path> outdatedRevids = getPaths(physicalPaths);
        // Path ids are turned into paths, one DAO lookup each, before asking the indexer to delete
        // their content.
        getRepositoryIndexer().deleteContent(outdatedRevids);
    }

    protected long getCommitBlockSize() {
        // Read by getRevList as the minimum changelists to gather, and by processRevisions to size
        // blocks.
        return commitBlockSize;
    }

    public void setCommitBlockSize(long commitBlockSize) {
        this.commitBlockSize = commitBlockSize;
    }


    protected Collection<Path> getPaths(SortedIntSet physicalPaths) throws DbException {
        // Lists set bits from lowest to highest and looks each id up in fileRevDao.
        Collection<Path> paths = new ArrayList<Path>();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            paths.add(fileRevDao.getPath(physicalPathId));
        }
        return paths;
    }

    public synchronized String updateRevisions(String start, String end) throws RepositoryClientException, DbException, LicensePolicyException {
        // Both bounds must be decimal strings; otherwise Long.parseLong throws
        // NumberFormatException before any work starts. Synchronization keeps concurrent update
        // requests from overlapping.
        return updateChangesets(Long.parseLong(start), Long.parseLong(end));
    }

}
