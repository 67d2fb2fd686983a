/*
 * Holds the repository-independent part of a revision metadata cache kept in an InfinityDbHandle,
 * with Lucene connections and string tables beside it. It relies on getChangeSetDAO and
 * getFileRevisionDAO, which subclasses implement, and on methods such as getFileRevision, isDir,
 * listFiles and getCommonRevInfoDAO that this class does not define. Most lookups build Query3
 * expressions through CommonQuery3Helper and stream the matching revision ids into Visitor
 * callbacks; the rest delegate directly to the DAOs. Scan properties such as the last-modified
 * time, indexing phase and initial-indexing flags are stored as long values through CommonUtilDAO.
 * Writes go through withDbWriteLock, which holds a priority lock, runs a task against the database
 * and commits, rolling back if anything fails.
 */
package com.evbevex.fisheye.cache;

import com.atlassian.fecru.locks.PriorityLock;
import com.atlassian.fecru.locks.TwoLevelPriorityLock;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.db.BranchDAO;
import com.atlassian.fisheye.db.CommonBranchDAO;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.atlassian.util.IndexingStats;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.csindex.RecentChangesSearcher2;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.NotQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.Utf16ERandomAccessIoStream;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SyntheticBlameInfo;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;
import com.evbevex.fisheye.rep.impl.TagTreeVisitor;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Common implementation of a cache containing metadata about revisions for a repository.
 * Includes the ability to query for revisions by tags, changesets and branches.
 */
public abstract class BaseRevisionCache<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        implements InternalRevisionCache<C> {

    /**
     * Registered listeners are notified through eventMulticaster; every read and write of this
     * list synchronizes on the list itself, so registration and notification never interleave.
     */
    private final List<RevisionCache.CacheListener> listeners = new LinkedList<RevisionCache.CacheListener>();

    private final CommonUtilDAO utilDAO;
    private final RepositoryStatus status;
    /**
     * Fixed at construction and only ever handed back by getCacheSerialNumber.
     */
    private final long cacheSerialNumber;

    private final InfinityDbHandle dbh;
    private final T stringTables;

    private final LuceneConnection<LuceneIndexes> luceneConnection;
    private final LicenseEnforcer licenseEnforcer;
    private final IndexingContext indexingContext;
    private final RevisionCache.CacheListener eventMulticaster;
    private final BranchDAO branchDAO;
    /**
     * Unlike the other fields, this one is not final: setVersion replaces it without any
     * synchronization.
     */
    private int version;
    /**
     * Collects the durations that commit records for each database commit it performs.
     */
    private final IndexingStats indexingStats = new IndexingStats();

    /**
     * Serializes the write tasks run through withDbWriteLock; each lock request carries a
     * priority.
     */
    private final PriorityLock writeLock = new TwoLevelPriorityLock();

    protected BaseRevisionCache(RepositoryStatus status, long cacheSerial, int version, InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection, T stringTables,
                                LicenseEnforcer licenseEnforcer, IndexingContext indexingContext) {
        this.status = status;
        cacheSerialNumber = cacheSerial;
        this.version = version;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.luceneConnection = luceneConnection;
        this.indexingContext = indexingContext;

        // Both DAOs are built over the same handle and string tables as this cache, so they read
        // and write through the database that commit and rollback act on.
        utilDAO = new CommonUtilDAO(dbh, stringTables);
        branchDAO = new CommonBranchDAO(dbh, stringTables);
        this.licenseEnforcer = licenseEnforcer;

        // Forwards each cacheUpdated call to every listener in registration order. The list lock
        // is held for the whole loop, so addListener waits until a notification finishes, and an
        // exception from one listener stops delivery to the listeners after it.
        eventMulticaster = new RevisionCache.CacheListener() {
            public void cacheUpdated() {
                synchronized (listeners) {
                    for (RevisionCache.CacheListener listener : listeners) {
                        listener.cacheUpdated();
                    }
                }
            }
        };
    }

    /**
     * Most changeset, tag, author and tip queries below delegate straight to this DAO.
     */
    public abstract ChangeSetDAO<F, C> getChangeSetDAO();

    /**
     * Used for lazy revision loading, ancestor searches and diff-revision lookups in the methods
     * below.
     */
    public abstract FileRevisionDAO<F> getFileRevisionDAO();

    public BranchDAO getBranchDAO() {
        return branchDAO;
    }

    public LicenseEnforcer getLicenseEnforcer() {
        return licenseEnforcer;
    }

    /**
     * Blocks while eventMulticaster is notifying, because both synchronize on the same list.
     */
    public void addListener(RevisionCache.CacheListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing unless the handle is open and has uncommitted changes, so a clean or closed
     * handle leaves the last-modified date untouched. Otherwise it stamps the last-modified date,
     * times dbh.commit and records that time in indexingStats. An IOException is rethrown wrapped
     * in a DbException.
     */
    public void commit()
            throws DbException {
        try {
            if (dbh.isOpen() && dbh.isDirty()) {
                // Runs before dbh.commit, so the last-modified property it writes goes into the
                // same commit as the pending changes.
                touchLastModifiedDate();
                long start = System.currentTimeMillis();
                dbh.commit();
                indexingStats.addOperation("infdb commit", "infdb commit at " + new Date(), System.currentTimeMillis() - start);
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Acts only on an open, dirty handle. After discarding the uncommitted changes, it recomputes
     * the DAO's per-state changeset counts and the empty-changeset count held in status, so they
     * reflect the state after the rollback.
     */
    public void rollback() throws DbException {
        try {
            if (dbh.isOpen() && dbh.isDirty()) {
                dbh.rollback();

                syncChangeSetCountsPerState();
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    // Common DAO methods
    public File getBinaryRevision(RevInfoKey key)
            throws IOException, DbException {
        // The target file comes from the current thread's Disposer. The output stream is closed in
        // finally even if getBinaryRevision throws, and the file is returned only after that
        // close, so the buffered bytes have been flushed.
        Disposer disposer = Disposer.threadInstance();
        File tmpFile = disposer.newDisposedTmpFile();

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            getBinaryRevision(key, out);
        } finally {
            IOHelper.close(out);
        }

        return tmpFile;
    }

    /**
     * Tries each reading of the revision string in turn and stops at the first non-null result: an
     * exact revision key, then the head of a branch with that name, then a tag with that name, and
     * last the literal "HEAD", meaning the latest revision at the path. A null or empty string
     * returns null without any query. Because branches are checked first, a branch that is
     * actually named "HEAD" wins over the latest-revision rule.
     */
    public FileRevision findFileRevision(Path path, String revision)
            throws DbException {
        if (StringUtils.isEmpty(revision)) {
            return null;
        }
        FileRevision fileRevision = getFileRevision(new RevInfoKey(path, revision));
        if (fileRevision == null) {
            fileRevision = getFileRevisionAtBranch(path, revision);
            if (fileRevision == null) {
                fileRevision = getFileRevisionAtTag(path, revision);
                //If the user entered HEAD find the last file rev
                if (fileRevision == null) {
                    if ("HEAD".equals(revision)) {
                        fileRevision = getLatestFileRevision(path);
                    }
                }
            }
        }

        return fileRevision;
    }

    /**
     * Keeps only head revisions whose path equals the requested path exactly. A candidate replaces
     * the current pick when compare(current, candidate) > 0, so the pick ends as the revision that
     * NEWEST_FIRST_COMPARATOR sorts first. Returns null if nothing matches.
     */
    public FileRevision getFileRevisionAtBranch(final Path path, final String branch) {
        final AtomicReference<FileRevision> newest = new AtomicReference<FileRevision>();
        visitHeadRevisionsOnBranchAtPath(path, branch, new Visitor<FileRevision>() {
            public void visit(FileRevision fileRevision) {
                if (fileRevision.getPath().equals(path) && (newest.get() == null || FileRevision.NEWEST_FIRST_COMPARATOR.compare(newest.get(), fileRevision) > 0)) {
                    newest.set(fileRevision);
                }
            }
        });

        return newest.get();
    }

    /**
     * Same selection as getFileRevisionAtBranch, but it runs over the revisions at a tag instead
     * of the heads of a branch.
     */
    public FileRevision getFileRevisionAtTag(final Path path, final String tag) {
        final AtomicReference<FileRevision> newest = new AtomicReference<FileRevision>();
        visitHeadRevisionsOnTagAtPath(path, tag, new Visitor<FileRevision>() {
            public void visit(FileRevision fileRevision) {
                if (fileRevision.getPath().equals(path) && (newest.get() == null || FileRevision.NEWEST_FIRST_COMPARATOR.compare(newest.get(), fileRevision) > 0)) {
                    newest.set(fileRevision);
                }
            }
        });

        return newest.get();
    }

    /**
     * Produces a line reader over the revision's text after re-encoding it to UTF-16LE for random
     * line access. The raw text goes to a plain temp file that step 3 deletes in finally, even on
     * failure. The UTF-16 copy comes from the thread's Disposer, and the reader is registered with
     * the same Disposer.
     */
    public com.evbevex.fisheye.io.StreamIndexedLineReader getUnicodeTextRevision(FileRevision rev, String kopt, String symrev)
            throws IOException, DbException {

        Disposer disposer = Disposer.threadInstance();
        File unicodeFile = disposer.newDisposedTmpFile();

        File textFile = File.createTempFile("fisheye", null);
        try {


            // step 1, get the text revision into a temp file
            //
            {
                OutputStream textOut = null;
                try {
                    textOut = new BufferedOutputStream(new FileOutputStream(textFile));
                    getTextRevision(rev.getRevInfoKey(), textOut, kopt, symrev);
                } finally {
                    IOHelper.close(textOut);
                }
            }


            // step 2, convert this raw text into UTF-16 for random access
            //
            IOHelper.translateEncodings(textFile,
                    getTextEncoding(rev.getRevInfoKey()),
                    unicodeFile,
                    Utf16ERandomAccessIoStream.UTF_16LE);
        }
        finally {
            // step 3, delete the raw text
            //
            textFile.delete();
        }


        // step 4, bring the unicode file in as a StreamIndexedLineReader
        //
        BufferedRandomAccessInputStream ris = new BufferedRandomAccessInputStream(unicodeFile);

        // A type:name:path label that is passed to the reader only as a debug string.
        String pathDebugStr = String.format("%s:%s:%s", getRepositoryType(), getRepositoryName(), rev.getPath());
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(ris), pathDebugStr);
        disposer.add(reader);
        return reader;
    }

    public long getCacheSerialNumber() {
        return cacheSerialNumber;
    }

    public InfinityDbHandle getInfDb() {
        return dbh;
    }

    public LuceneConnection<LuceneIndexes> getLuceneConnection() {
        return luceneConnection;
    }

    /**
     * These are overridable query builders used by visitMatchingStringTerms. The base versions
     * build the query from the path, and for the second one the branch, using the repository's
     * case sensitivity.
     */
    protected AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical) {
        return CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, isCaseSensitive());
    }

    protected AndQuery3 findRevisionsUnderDirAndBranchQuery3(Path dir, String branch, boolean findLogical) {
        return CommonQuery3Helper.findRevisionsUnderDirAndBranchAndQuery3(dir, branch, isCaseSensitive());
    }

    /**
     * Both one-argument forms call their two-argument overloads with false.
     */
    public FileHistory getFileHistory(Path lpath)
            throws DbException {
        return getFileHistory(lpath, false);
    }

    public FileHistory getFullFileHistory(Path lpath)
            throws DbException {
        return getFullFileHistory(lpath, false);
    }

    public RevisionCache.CacheListener getEventMulticaster() {
        return eventMulticaster;
    }

    /**
     * Gathers branch names from three schema entities: modified on a branch, unmodified on a
     * branch, and branch point. The TreeSet keeps one copy of a branch found by several entities
     * and returns the names sorted.
     */
    public List<String> findBranches(Path lpath)
            throws DbException {
        // we don't just return a list, that may contain duplicates
        final Set<String> result = new TreeSet<String>();

        findMatchingStringTerms(lpath, null, true, CommonSchema.E_MOD_ON_BRANCH_TO_REVID, result);
        findMatchingStringTerms(lpath, null, true, CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, result);
        findMatchingStringTerms(lpath, null, true, CommonSchema.E_BP_ON_BRANCH_TO_REVID, result);

        return new ArrayList<String>(result);
    }

    public Set<Tag> getAllTags()
            throws DbException {
        return getChangeSetDAO().getAllTags();
    }

    public Tag getTag(String tagName) {
        return getChangeSetDAO().getTag(tagName);
    }

    /**
     * Collected in visiting order with no de-duplication, unlike findBranches.
     */
    public List<String> findAuthors(Path lpath)
            throws DbException {
        final List<String> result = new LinkedList<String>();
        findMatchingStringTerms(lpath, null, false, CommonSchema.E_AUTHOR_TO_REVID, result);
        return result;
    }

    public List<String> findAuthors(Path lpath, String branch)
            throws DbException {
        final List<String> result = new LinkedList<String>();
        findMatchingStringTerms(lpath, branch, false, CommonSchema.E_AUTHOR_TO_REVID, result);
        return result;
    }

    /**
     * The caller's boolean result is passed straight back to the string visitor. In contrast,
     * findMatchingStringTerms always returns true so that it gathers every term.
     */
    public void visitAuthors(Path lpath, final StoppableVisitor<String> visitor) {
        visitMatchingStringTerms(lpath, null, false, CommonSchema.E_AUTHOR_TO_REVID, new CommonQuery3Helper.StringVisitor() {
            public boolean visit(String term) {
                return visitor.visit(term);
            }
        });
    }

    /**
     * Direction 0 is used for "latest" here and in findLatestChangeset and
     * findLatestChangesetForCommitter; direction 1 is used for "earliest" in the matching methods.
     */
    public Map<String, ChangeSet> findLatestChangesByAuthor(Path path, Collection<String> committers)
            throws DbException {
        return findChangesByAuthor(path, 0, committers);
    }

    public ChangeSet findLatestChangesetForCommitter(String committer)
            throws DbException {
        return findBorderChangesetForCommitter(committer, 0);
    }

    public ChangeSet findEarliestChangesetForCommitter(String committer)
            throws DbException {
        return findBorderChangesetForCommitter(committer, 1);
    }

    /**
     * Limits the search only by base path, in direction 1; no committer restriction is added.
     */
    public ChangeSet findEarliestChangeset(Path path)
            throws DbException {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setSearchDirection(1);
        params.setBasePath(path);
        return findAChangeset(params);
    }

    /**
     * The committer is set as compulsory rather than added with addAnyCommiter as in
     * findChangesByAuthor. Direction 0 gives the latest changeset and 1 the earliest.
     */
    private ChangeSet findBorderChangesetForCommitter(String committer, int direction)
            throws DbException {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setCompulsoryCommitter(committer);
        params.setSearchDirection(direction);
        return findAChangeset(params);
    }

    public ChangeSet findLatestChangeset(Path path)
            throws DbException {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setSearchDirection(0);
        params.setBasePath(path);
        return findAChangeset(params);
    }

    /**
     * Runs the full changeset search and keeps only the ids, in the same order.
     */
    public List<String> findRecentChangeSetIds(RecentChangesParams2 params)
            throws DbException {
        List<ChangeSet> changesets = findRecentChangeSets(params);
        List<String> results = new ArrayList<String>(changesets.size());
        for (ChangeSet cs : changesets) {
            results.add(cs.getId());
        }

        return results;
    }

    /**
     * A new searcher bound to this cache is created for each call.
     */
    public List<ChangeSet> findRecentChangeSets(RecentChangesParams2 params)
            throws DbException {

        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);
        return searcher.findRecentChangeSets(params);
    }

    /**
     * Sets maxReturn to 1 on the caller's own params object, so that object stays changed after
     * the call. Returns the single hit, or null if there is none.
     */
    private ChangeSet findAChangeset(RecentChangesParams2 params)
            throws DbException {

        params.setMaxReturn(1);
        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);
        List<ChangeSet> changesets = searcher.findRecentChangeSets(params);
        return changesets.isEmpty() ? null : changesets.get(0);
    }

    /**
     * @param branchName Branch to search in (or null/blank string for 'any')
     * @param tagName    Tag to search in (or null/blank string for 'any')
     * @return Query3 representing the tag/branch constraint expression
     */
    protected Query3 getBranchOrTagConstraintQuery3(String branchName, String tagName) {
        // Picks the constraint from whichever names are non-empty. With both, a revision must be
        // at the tag and also the head on the branch. With one, only that constraint applies. With
        // neither, the head on any branch qualifies. For example, branch "main" with tag "" gives
        // headOnBranchQuery3("main").
        boolean filterByBranch = StringUtils.isNotEmpty(branchName);
        boolean filterByTag = StringUtils.isNotEmpty(tagName);
        if (filterByBranch && filterByTag) { // Searching by both, a revision must be at the tag and head on the branch
            return new AndQuery3()
                    .addClause(CommonQuery3Helper.atTagQuery3(tagName))
                    .addClause(CommonQuery3Helper.headOnBranchQuery3(branchName));
        } else if (filterByTag) {
            return CommonQuery3Helper.atTagQuery3(tagName);
        } else if (filterByBranch) {
            return CommonQuery3Helper.headOnBranchQuery3(branchName);
        } else {
            return CommonQuery3Helper.headOnAnyBranchQuery3();
        }
    }

    public IndexingStats getIndexingStats() {
        return indexingStats;
    }

    /**
     * The base cache reports no support for logical paths.
     */
    protected boolean isLogicalPathsSupported() {
        return false;
    }

    /**
     * Asks whether any revision under the directory is both not deleted and allowed by the
     * branch/tag constraint; the result is true only when none exists. The debug timing in finally
     * is logged even when the query throws.
     */
    public boolean isEmptyOfFiles(Path path, String branchName, String tagName)
            throws DbException {
        long t1 = System.currentTimeMillis();
        try {
            ac db = getInfDb().get();

            AndQuery3 dirQuery = findRevisionsUnderDirQuery3(path, false);

            AndQuery3 query = new AndQuery3();
            query.addClause(new NotQuery3(CommonQuery3Helper.findDeletedRevisionsQuery3()));
            query.addClause(getBranchOrTagConstraintQuery3(branchName, tagName));
            dirQuery.addClause(query);

            // existAny only has to find one match, so no result list is built.
            return !dirQuery.existAny(new Query3Params(db, getStringTables()));
        }
        finally {
            if (Logs.APP_LOG.isDebugEnabled()) {
                long t2 = System.currentTimeMillis();
                Logs.APP_LOG.debug("isempty check for /" + path + " in " + (t2 - t1) + "ms");
            }
        }
    }


    /**
     * Visits the latest revision of each path returned by listFiles. Paths with no revision are
     * skipped inside visitHeadRevisionsAtPath.
     */
    public void visitHeadRevisionsInDirectory(Path path, Visitor<FileRevision> revVisitor)
            throws DbException {
        for (Path p : listFiles(path)) {
            visitHeadRevisionsAtPath(p, revVisitor);
        }
    }

    public void visitHeadRevisionsOnBranchInDirectory(Path path, String branch, Visitor<FileRevision> revVisitor)
            throws DbException {
        AndQuery3 query = CommonQuery3Helper.findHeadRevisionsInDirAndBranchAndQuery3(path, branch, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    /**
     * Returns the first revision the query yields, or null. Unlike getFileRevisionAtBranch, it
     * neither filters by exact path nor compares revisions.
     */
    public FileRevision getHeadRevisionOnBranchAtPath(String branchName, Path logicalPath) {
        final List<FileRevision> revisionsOnDefault = new ArrayList<FileRevision>(1);
        visitHeadRevisionsOnBranchAtPath(logicalPath, branchName, new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                revisionsOnDefault.add(revision);
            }
        });

        return revisionsOnDefault.isEmpty() ? null : revisionsOnDefault.get(0);
    }

    public void visitRevisionsAtBranchPoint(final String branch, Visitor<FileRevision> revVisitor)
            throws DbException {
        Query3 query = CommonQuery3Helper.branchPointQuery3(branch);
        visitFileRevisionQueryResults(revVisitor, query);
    }

    public void visitRevisionsForTagInDirectory(Path path, String tag, Visitor<FileRevision> revVisitor)
            throws DbException {
        AndQuery3 query = CommonQuery3Helper.findRevisionsInDirAndTagAndQuery3(path, tag, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    /**
     * Visits at most one revision, and none when the path has no latest revision.
     */
    public void visitHeadRevisionsAtPath(Path path, Visitor<FileRevision> revisionVisitor)
            throws DbException {
        FileRevision fr = getLatestFileRevision(path);
        if (fr != null) {
            revisionVisitor.visit(fr);
        }
    }

    public void visitHeadRevisionsOnTagAtPath(Path path, String tag, Visitor<FileRevision> revVisitor)
            throws DbException {
        AndQuery3 query = CommonQuery3Helper.findRevisionsAtPathAndTagQuery3(path, tag, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    public void visitHeadRevisionsOnBranchAtPath(Path path, String branch, Visitor<FileRevision> revVisitor)
            throws DbException {
        AndQuery3 query = CommonQuery3Helper.findHeadRevisionsAtPathAndBranchQuery3(path, branch, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    /**
     * An empty id set returns an empty list before any head filtering. Otherwise the ids are
     * reduced to head revisions and then ordered through orderRevisions.
     */
    public List<Integer> getHeadRevisions(Path path, boolean isLogicalPath)
            throws DbException {
        Set<Integer> revIds = getRevisionIds(path, isLogicalPath);

        if (revIds.size() <= 0) {
            return Collections.emptyList();
        }

        // keep only the head revisions
        Set<Integer> headRevIds = getCommonRevInfoDAO().filterHeadRevisions(revIds);

        return orderRevisions(headRevIds);
    }

    protected List<Integer> orderRevisions(Iterable<Integer> headRevIds)
            throws DbException {
        return getCommonRevInfoDAO().orderRevisions(headRevIds, true);
    }

    /**
     * Turns the map's values into a set, so an id that appears under several keys counts once.
     */
    protected Set<Integer> getRevisionIds(Path path, boolean isLogicalPath)
            throws DbException {

        Map<String, Integer> mapRevIds = getCommonRevInfoDAO().getPathRevisions(path);
        return new HashSet<Integer>(mapRevIds.values());
    }

    /**
     * Evaluates the query against the current database and string tables, then loads each result's
     * revision id lazily. Ids that load as null are skipped, and an IOException is rethrown as a
     * DbException.
     */
    private void visitFileRevisionQueryResults(Visitor<FileRevision> revVisitor, Query3 query)
            throws DbException {
        y cu = null;
        try {
            ac result = query.asItemSpace(new Query3Params(dbh.get(), stringTables));

            int revid;

            cu = y.a();
            while (result.d(cu)) {
                // the first component of each result item is the revision id
                revid = (int) cu.v(0);

                FileRevision revInfo = getFileRevisionDAO().loadLazy(revid);
                if (revInfo != null) {
                    revVisitor.visit(revInfo);
                }
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
        finally {
            // cu can still be null here if asItemSpace threw before cu was assigned.
            y.c(cu);
        }
    }

    protected IndexingContext getIndexingContext() {
        return indexingContext;
    }

    public LuceneConnection<CrossRepLuceneIndexes> getCrossRepLuceneConnection() {
        return getCrossRepoIndex().getConnection();
    }
    
    public CrossRepLuceneIndex getCrossRepoIndex() {
        return getIndexingContext().getCrossRepLuceneIndex();
    }

    /**
     * Runs one search per committer, with maxReturn 1, and reuses a single searcher. Committers
     * with no match are left out of the map, and a repeated name just overwrites its own entry
     * with the same query's result.
     */
    private Map<String, ChangeSet> findChangesByAuthor(Path path, int direction, Collection<String> committers)
            throws DbException {
        Map<String, ChangeSet> authorLatestCommitMap = new HashMap<String, ChangeSet>();

        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);

        for (String author : committers) {
            RecentChangesParams2 params = new RecentChangesParams2();
            params.setMaxReturn(1);
            params.addAnyCommiter(author);
            params.setBasePath(path);
            params.setSearchDirection(direction);

            List<ChangeSet> cs = searcher.findRecentChangeSets(params);

            if (!cs.isEmpty()) {
                authorLatestCommitMap.put(author, cs.get(0));
            }
        }

        return authorLatestCommitMap;
    }

    public Map<String, ChangeSet> findEarliestChangesByAuthor(Path path, Collection<String> committers)
            throws DbException {
        return findChangesByAuthor(path, 1, committers);
    }

    /**
     * Wraps the collection in a visitor that adds every term and always returns true, so the visit
     * covers all terms.
     */
    private void findMatchingStringTerms(Path lpath, String branch, boolean findLogical, I entity, final Collection<String> result)
            throws DbException {

        visitMatchingStringTerms(lpath, branch, findLogical, entity, new CommonQuery3Helper.StringVisitor() {
            public boolean visit(String term) {
                result.add(term);
                return true;
            }
        });
    }

    /**
     * Chooses one of four queries: a directory or a single path, crossed with a given branch or
     * none. A null or empty branch means any branch. Matching string terms of the given entity are
     * then visited, and the elapsed time is logged at debug level.
     */
    private void visitMatchingStringTerms(Path path, String branch, boolean findLogical, I entity, CommonQuery3Helper.StringVisitor stringVisitor)
            throws DbException {
        long t0 = System.currentTimeMillis();
        Query3 q;
        if (isDir(path)) {
            if (Strings.isNullOrEmpty(branch)) {
                q = findRevisionsUnderDirQuery3(path, findLogical);
            } else {
                q = findRevisionsUnderDirAndBranchQuery3(path, branch, findLogical);
            }
        } else {
            if (Strings.isNullOrEmpty(branch)) {
                q = CommonQuery3Helper.findRevisionsAtPathQuery3(path, isCaseSensitive());
            } else {
                q = CommonQuery3Helper.findRevisionsAtPathBranchQuery3(path, branch, isCaseSensitive());
            }
        }

        CommonQuery3Helper.visitMatchingStringTerms(dbh.get(), stringTables, q, entity, stringVisitor);

        if (Logs.APP_LOG.isDebugEnabled()) {
            long t1 = System.currentTimeMillis();
            Logs.APP_LOG.debug("findMatching " + entity + " for /" + path +
                    (findLogical ? " logically" : "") + " computed in " + (t1 - t0) + "ms");

        }
    }

    /**
     * Builds a new DirInfo DAO on each call, using the repository's case sensitivity.
     */
    public DirInfo findDirInfo(final Path lpath)
            throws DbException {
        CommonDirInfoDAO dao = new CommonDirInfoDAO(dbh, stringTables, isCaseSensitive());
        return dao.load(lpath); 
    }

    /**
     * Each successor lookup creates its own TagTreeVisitor over the current database.
     */
    public int findLastSuccessor(int revid) throws DbException {
        TagTreeVisitor tagTreeVisitor = new TagTreeVisitor(dbh.get());
        return tagTreeVisitor.findLastSuccessor(revid);
    }

    public int findNextSuccessor(int revid)
            throws DbException {
        TagTreeVisitor tagTreeVisitor = new TagTreeVisitor(dbh.get());
        return tagTreeVisitor.findNextSuccessor(revid);
    }


    /**
     * Starts from the key's revision id and collects the changeset id of each successor revision.
     * The LinkedHashSet keeps the visiting order and lists a changeset only once, even when
     * several successor revisions belong to it.
     */
    public Collection<String> findChangesetsWithLaterRevisions(RevInfoKey revInfoKey)
            throws DbException {

        final Set<String> results = new LinkedHashSet<String>();

        TagTreeVisitor tagTreeVisitor = new TagTreeVisitor(dbh.get());

        CommonRevInfoDAO dao = getCommonRevInfoDAO();

        int startid = dao.getRevId(revInfoKey);

        tagTreeVisitor.visitSuccessors(startid, new TagTreeVisitor.DescendentVisitor() {

            public void visitDescendent(int revid)
                    throws DbException, IOException {
                results.add(getChangeSetId(revid));
            }
        });

        return results;
    }

    /**
     * A counts as before B when a search of B's ancestors finds A's key. If either id has no key,
     * the result is false.
     */
    public boolean isBefore(int revIdA, int revIdB)
            throws DbException {
        final RevInfoKey revKeyB = getKey(revIdB);
        final RevInfoKey revKeyA = getKey(revIdA);
        if (revKeyB != null && revKeyA != null) {
            RevInfoKey found = searchAncestors(revKeyB, Predicates.equalTo(revKeyA));
            return found != null;
        }

        return false;
    }

    /**
     * Equal ids always give false; otherwise this is isBefore with the arguments swapped.
     */
    public boolean isAfter(int revIdA, int revIdB)
            throws DbException {
        return revIdA != revIdB && isBefore(revIdB, revIdA);
    }

    public List<Hunk> getHunks(RevInfoKey key)
            throws DbException {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revid = dao.getRevId(key);

        return dao.getHunks(revid);
    }

    /**
     * Resolves the key to a revision id first; an IOException from the write is rethrown as a
     * DbException.
     */
    public void setBlameSpans(RevInfoKey key, List<BlameChunk> spans)
            throws DbException {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revId = dao.getRevId(key);
        try {
            dao.setBlameSpans(revId, spans);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<BlameChunk> getBlameSpans(RevInfoKey key)
            throws DbException {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revId = dao.getRevId(key);
        return dao.getBlameSpans(revId);
    }

    public boolean hasBlameSpans(RevInfoKey revInfoKey) {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revId = dao.getRevId(revInfoKey);
        return dao.hasBlameSpans(revId);
    }

    public Blame getBlame(RevInfoKey revInfoKey)
            throws DbException, IOException {
        // Requests the SCM fallback, so every path through the two-argument form ends in
        // Optional.of rather than Optional.empty.
        return getBlame(revInfoKey, true).get();
    }

    /**
     * With blame calculation off, or with no stored spans, this returns the SCM fallback or empty,
     * depending on withScmFallback. Otherwise it attaches blame info to each chunk in place.
     * Chunks before a malformed one (negative length) already have their info set by the time the
     * method falls back or gives up.
     */
    public Optional<Blame> getBlame(final RevInfoKey revInfoKey, boolean withScmFallback) throws DbException, IOException {
        if (FishEyeSysProps.BLAME_CALC_ENABLED) {
            List<BlameChunk> blameChunks = getBlameSpans(revInfoKey);
            if (blameChunks == null || blameChunks.isEmpty()) {
                return withScmFallback ? Optional.of(getBlameFallback(revInfoKey)) : Optional.empty();
            }
            Map<Integer, FileRevision> revisions = new HashMap<Integer, FileRevision>();
            for (BlameChunk chunk : blameChunks) {
                if (chunk.getLength() < 0) {
                    if (withScmFallback) {
                        Logs.APP_LOG.warn(String.format("Malformed blame chunk %s. Falling back to SCM blame.", chunk));
                        return Optional.of(getBlameFallback(revInfoKey));
                    } else {
                        Logs.APP_LOG.warn(String.format("Malformed blame chunk %s. Not falling back to SCM blame.", chunk));
                        return Optional.empty();
                    }
                }
                int revId = chunk.getRevId();
                // Created before the -1 check so that both synthetic cases, the marker id and an
                // unloadable revision, share it: empty strings plus the requested key's path.
                SyntheticBlameInfo syntheticBlameInfo = new SyntheticBlameInfo("", "", revInfoKey.getPath());
                // a revision id of -1 marks a synthetic chunk
                if (revId == -1L) {
                    chunk.setBlameInfo(syntheticBlameInfo);
                    continue;
                }
                // The map stops the same revision being loaded again for later chunks. A failed
                // load is never stored, so each chunk with that id tries again.
                FileRevision revision = revisions.get(revId);
                if (revision == null) {
                    revision = getFileRevision(revId, true);
                }
                if (revision == null) {
                    Logs.APP_LOG.warn(String.format("Failed to load FileRevisions for %s (%s)", revId, revInfoKey));
                    chunk.setBlameInfo(syntheticBlameInfo);
                    continue;
                }
                revisions.put(revId, revision);
                chunk.setBlameInfo(revision);
            }
            return Optional.of(new Blame(blameChunks));
        } else {
            return withScmFallback ? Optional.of(getBlameFallback(revInfoKey)) : Optional.empty();
        }
    }

    public T getStringTables() {
        return stringTables;
    }

    /**
     * Returns -1 when no last-modified time has ever been stored.
     */
    public long getLastModifiedDate()
            throws DbException {
        return getScanProperty(CommonProperties.LAST_MODIFIED.value, -1);
    }

    /**
     * Records one timestamp in two places: the shared modification tracker under this repository's
     * name, and the scan property. commit then persists the property write.
     */
    public void touchLastModifiedDate()
            throws DbException {
        long timestamp = System.currentTimeMillis();
        getIndexingContext().getRepositoryModificationTracker().setModified(getRepositoryName(), timestamp);
        setScanProperty(CommonProperties.LAST_MODIFIED.value, timestamp);
    }

    /**
     * If no phase has been stored yet, it reports PROCESSING_REVISIONS.
     */
    public IndexingState getIndexingPhase()
            throws DbException {
        long value = getScanProperty(CommonProperties.INDEXING_PHASE.value, IndexingState.PROCESSING_REVISIONS.infdbInt);
        return IndexingState.getState(value);
    }

    public void setIndexingPhase(IndexingState phase)
            throws DbException {
        setScanProperty(CommonProperties.INDEXING_PHASE.value, phase.infdbInt);
    }

    public void setScanProperty(String propName, long value)
            throws DbException {
        utilDAO.setProperty(propName, value);
    }

    public long getScanProperty(String propName, long defaultValue)
            throws DbException {
        return utilDAO.getProperty(propName, defaultValue);
    }

    public boolean hasScanProperty(String propName)
            throws DbException {
        return utilDAO.hasProperty(propName);
    }

    /**
     * Returns 0 when no metadata version has been stored.
     */
    public long getMetadataVersion()
            throws DbException {
        return getScanProperty(CommonProperties.QUICKSEARCH_VERSION.value, 0);
    }

    public void setMetadataVersion(long version)
            throws DbException {
        setScanProperty(CommonProperties.QUICKSEARCH_VERSION.value, version);
    }

    /**
     * Works as a sticky flag: once stored as 1 it stays 1, whatever is passed in. For example,
     * stored 0 with a call of true stores 1, and a later call with false keeps 1.
     */
    @Override
    public void setQuicksearchReslurped(boolean reslurped) throws DbException {
        if (getScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value, 0) == 1 || reslurped) {
            setScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value, 1);
        } else {
            setScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value, 0);
        }
    }

    /**
     * Each non-root path adds the roots from the single-path overload to a multiset, which becomes
     * a map from root to the number of contributions. The timer is checked after each path; once
     * it expires, the remaining paths are ignored and partial counts are returned. A null timer
     * means no limit. With the base overload, three known non-root paths give {ROOT=3}.
     */
    public Map<Path, Integer> findPathRoots(Set<Path> paths, EggTimer timer) throws IOException, DbException {
        // First aggregate the common suffix to eliminate duplicates
        com.google.common.collect.Multiset<Path> collector = HashMultiset.create();
        for (Path p : paths) {
            if (p.isRoot()) {
                continue;
            }
            collector.addAll(findPathRoots(p, timer));
            if (timer != null && timer.isTimeExpired()) {
                break;
            }
        }
        // Normalize it back into a Map
        Map<Path, Integer> results = Maps.newHashMap();
        for (com.google.common.collect.Multiset.Entry<Path> entry : collector.entrySet()) {
            results.put(entry.getElement(), entry.getCount());
        }
        return results;
    }

    /**
     * A path id of -1 means the path is unknown and gives an empty list; any other id gives a list
     * holding only the root.
     */
    protected List<Path> findPathRoots(Path suffix, EggTimer timer) throws IOException, DbException {
        // only checks whether the path is known, via a path id lookup
        CommonRevInfoDAO revInfoDAO = getCommonRevInfoDAO();
        return revInfoDAO.getPathId(suffix) == -1 ? Collections.<Path>emptyList() : Collections.singletonList(Path.ROOT);
    }

    public String getAuthorOfRevision(int revId)
            throws DbException {
        return getCommonRevInfoDAO().getAuthorOfRevision(revId);
    }

    public int getRevId(RevInfoKey key)
            throws DbException {
        return getCommonRevInfoDAO().getRevId(key);
    }

    public boolean existsChangeSet(String csid) throws DbException {
        return getChangeSetDAO().exists(csid);
    }

    /**
     * Counted from the cross-repository Lucene index, limited to this repository's name, the
     * committer and the path; the second constructor argument is null.
     */
    public long countChangeSets(Path path, String committer) throws DbException {
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(getRepositoryName(), null, committer, path);
        return calculator.count(getCrossRepLuceneConnection());
    }

    public long countChangeSets(ActivityItemSearchParams params) throws DbException {
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(params);
        return calculator.count(getCrossRepLuceneConnection());
    }

    /**
     * Counts for the whole repository with no committer filter.
     */
    public long countChangeSets() {
        return countChangeSets(Path.ROOT, null);
    }

    /**
     * INITIAL_DONE is written only the first time, set to the current time, and the status
     * completion flags are raised then. markWrapped works on its own and sets up-to-date even if
     * indexing was already complete.
     */
    public void setInitialIndexingComplete(boolean markWrapped)
            throws DbException {
        if (!isInitialIndexingComplete()) {
            setScanProperty(CommonProperties.INITIAL_DONE.value, System.currentTimeMillis());
            status.setInitialIndexingComplete(true);
            status.setInitialScanningComplete(true);
        }
        if (markWrapped) {
            status.setIndexingUpToDate(true);
        }
    }

    /**
     * -1 is the sentinel for "never set", so any stored time counts as complete.
     */
    public boolean isInitialIndexingComplete()
            throws DbException {
        return getScanProperty(CommonProperties.INITIAL_DONE.value, -1) != -1;
    }

    /**
     * Only a stored value of exactly 1 counts as complete; the default of 0 does not.
     */
    public boolean isInitialCrucibleIndexingComplete()
            throws DbException {
        return getScanProperty(CommonProperties.INITIAL_CRU_DONE.value, 0) == 1;
    }

    /**
     * Writes the flag, updates status and then calls commit. commit writes only when the handle is
     * open and dirty.
     */
    public void markInitialCrucibleIndexingComplete() {
        setScanProperty(CommonProperties.INITIAL_CRU_DONE.value, 1);
        status.setInitialCrucibleIndexingComplete(true);
        commit();
    }

    public RevInfoKey getKey(int revid)
            throws DbException {
        return getCommonRevInfoDAO().getKey(revid);
    }

    public int getVersion() {
        return version;
    }

    public void visitChangesetIds(int startId, UniqueStringTable.Visitor visitor) throws DbException {
        getStringTables().changeSetIdDB.visit(visitor, startId);
    }

    /**
     * Null ids are skipped. Every other id is passed to the visitor as whatever getFileRevision
     * returns for it.
     */
    public void visitRevisions(Iterable<Integer> revIds, Visitor<FileRevision> visitor)
            throws DbException {
        for (Integer revId : revIds) {
            if (revId != null) {
                visitor.visit(getFileRevision(revId.intValue()));
            }
        }
    }

    public Set<String> getAllAuthors() throws DbException {
        return getChangeSetDAO().getAllAuthors();
    }

    /**
     * A null changeset gives an empty list whatever revs contains. Otherwise each revision, in
     * input order, is paired with its diff revision from the file-revision DAO.
     */
    public List<ChangesetRevision> getChangesetRevisions(ChangeSet changeset, List<FileRevision> revs) {
        List<ChangesetRevision> changesetRevs = new ArrayList<ChangesetRevision>();
        if (changeset != null) {
            for (FileRevision rev : revs) {
                changesetRevs.add(new ChangesetRevision(rev, ((FileRevisionDAO) getFileRevisionDAO()).getDiffRevision(rev)));
            }
        }
        return changesetRevs;
    }

    /**
     * The base cache reports 0 for every changeset.
     */
    public long getSubBranchId(String changeSetId)
            throws DbException {
        // Not supported by default
        return 0;
    }

    /**
     * Passes false as the DAO's third argument.
     */
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> Predicate)
            throws DbException {
        return getFileRevisionDAO().searchAncestors(revInfoKey, Predicate, false);
    }

    public Branch getBranch(String branchName)
            throws DbException {
        return branchDAO.load(branchName);
    }

    public boolean hasBranch(String branchName)
            throws DbException {
        return branchDAO.exists(branchName);
    }

    /**
     * Stored through the branch DAO with its second argument true.
     */
    public void storeBranch(Branch branch)
            throws DbException {
        branchDAO.store(branch, true);
    }

    public Set<Branch> getBranches()
            throws DbException {
        return branchDAO.loadAll();
    }

    public boolean deleteBranch(Branch branch)
            throws DbException {
        return branchDAO.delete(branch.getName());
    }

    public C getNextChangeSet(ChangeSet cs) {
        return getChangeSetDAO().getNextChangeSet(cs);
    }

    public C getPreviousChangeSet(ChangeSet cs) {
        return getChangeSetDAO().getPreviousChangeSet(cs);
    }

    public void visitRevisionsForTag(String tag, Visitor<FileRevision> visitor) {
        AndQuery3 query = new AndQuery3();
        query.addClause(CommonQuery3Helper.atTagQuery3(tag));
        visitFileRevisionQueryResults(visitor, query);
    }

    public ListIterable<C> getChangeSets() {
        return getChangeSetDAO().getChangeSets();
    }

    public List<String> getChangeSetIds() throws DbException {
        return getChangeSetDAO().getChangeSetIds();
    }

    public boolean exists(String csid) throws DbException {
        return getChangeSetDAO().exists(csid);
    }

    public C getLatestChangesetOnBranchUpTo(String branchName, String csId, boolean inclusive) {
        return getChangeSetDAO().getLatestChangesetOnBranchUpTo(branchName, csId, inclusive);
    }

    public C getLatestChangesetOnBranch(String branchName) {
        return getChangeSetDAO().getLatestChangesetOnBranch(branchName);
    }

    public ListIterable<C> getChangeSets(ChangeSet startPosition) {
        return getChangeSetDAO().getChangeSets(startPosition);
    }

    public Iterable<C> getChangeSetsInState(ChangeSetIndexingState state) {
        return getChangeSetDAO().getChangeSetsInState(state);
    }

    public ListIterable<C> getChangeSetsOnBranch(String branchName, ChangeSet startPosition) {
        return getChangeSetDAO().getChangeSetsOnBranch(branchName, startPosition);
    }

    /**
     * After the DAO recomputes its per-state counts, this copies the stored NUM_EMPTY_CS value (0
     * if absent) into status, cast to int.
     */
    public void syncChangeSetCountsPerState() {
        getChangeSetDAO().syncChangeSetCountsPerState();

        final int numEmptyChangesets = (int) getScanProperty(CommonProperties.NUM_EMPTY_CS.value, 0);
        status.setNumEmptyChangesets(numEmptyChangesets);
    }

    public C getTipChangeSet(Set<String> branches) {
        return getChangeSetDAO().getTipChangeSet(branches);
    }

    /**
     * Takes the lock, runs the task on the current database, commits and returns the task's
     * result, logging the lock, task and commit times at debug level. If locking, the task or the
     * commit throws, committed stays false and the outer finally calls rollback. The inner finally
     * unlocks even if rollback throws. The hasLock check covers the case where lock() itself
     * failed.
     */
    public <T> T withDbWriteLock(int priority, final DbTask<T> task) throws DbException {
        boolean committed = false;
        try {
            long ts0 = System.currentTimeMillis();
            // The priority is handed to the two-level lock, which decides how it is used.
            writeLock.lock(priority);
            long ts1 = System.currentTimeMillis();
            T result = task.perform(getInfDb().get());
            long ts2 = System.currentTimeMillis();
            commit();
            long ts3 = System.currentTimeMillis();
            Logs.APP_LOG.debug("Committed for priority " + priority + " total= " + (ts3 - ts0) + " ms (lock= " + (ts1 - ts0) + " ms, task=" + (ts2 - ts1) + " ms, commit=" + (ts3 - ts2) + " ms)");
            committed = true;
            return result;
        } finally {
            try {
                if (!committed) {
                    Logs.APP_LOG.debug("Rolling back for priority " + priority);
                    // rollback does nothing unless the handle is open and dirty, so a failure
                    // before any write discards nothing.
                    rollback();
                }
            } finally {
                if (writeLock.hasLock()) {
                    writeLock.unlock();
                }
            }
        }
    }

    /**
     * The same hasLock check that withDbWriteLock makes before unlocking.
     */
    public boolean hasDbWriteLock() {
        return writeLock.hasLock();
    }

    /**
     * Both nullable arguments go to the DAO unchanged.
     */
    public Set<String> getChangeSetAncestors(String startCsId, int limit, @Nullable Iterable<Branch> excludedBranches, @Nullable AtomicReference<String> topmostBranchPointCsId) {
        return getChangeSetDAO().getChangeSetAncestors(startCsId, limit, excludedBranches, topmostBranchPointCsId);
    }

}
