/*
 * Serves Subversion file, directory, history and blame queries for one repository by combining the
 * stored index with live calls to a Subversion client. The stored index is read through the
 * revision-info and changeset DAOs. Callers pass physical paths, and the path matcher maps them to
 * logical paths, tags and tag roots. Most lookups first ask the base cache, then fall back to the
 * DAO's per-path or per-logical-path indexes keyed by numeric revision. Content streaming and
 * fallback blame borrow a throttled client from the pool and return it in a finally block. Shared
 * state is the latest revision number, a lock exposed to callers, and a flag that turns off
 * merge-aware blame once the server rejects it.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.util.EggTimer;
import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermLookupQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.rep.SyntheticBlameInfo;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.SuffixSearchUtil;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnMimeUtils;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnSchema;
import com.evbevex.fisheye.svn.db.SvnStringTables;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.callback.BlameCallback;
import org.apache.subversion.javahl.types.Revision;

// todo: every method should check for directories, to prevent cascading errors. throw cache errors??

/**
 * Querying the disk implementation of Svn data.
 * <p/>
 */
public class Svn2Cache extends BaseDirInfoCache<SvnRevInfo, SvnChangeSet, SvnStringTables> {
    /**
     * Source of the path matcher, per-revision URLs, default charset, case sensitivity and
     * repository name used throughout; set once by the constructor.
     */
    private SvnRepositoryInfo repositoryInfo;
    /**
     * Clients taken from this pool must be handed back with returnClient, which every borrowing
     * method here does in a finally block.
     */
    private final Svn2ClientPool clientPool;

    /**
     * Built in the constructor and passed on to the changeset DAO, so the two DAOs share one
     * instance.
     */
    private SvnRevInfoDAO fileRevDAO;
    private SvnChangeSetDAO csDAO;

    /**
     * Last revision number we have in the cache.
     * Can be -1 if we not yet have updated the cache with any revisions.
     */
    private long latestRevision;

    private ReentrantLock diffTextLock = new ReentrantLock();

    /**
     * Starts true and is only ever set to false, by getSvnBlameChunks when the server reports one
     * specific error for merge-aware blame; after that, every blame through this instance skips
     * merge information. Being atomic, the change is seen by all threads without locking.
     */
    private final AtomicBoolean supportedBlameMergeInfo = new AtomicBoolean(true);

    /**
     * The super call must run first because getInfDb, getStringTables and getLicenseEnforcer read
     * state it sets up. fileRevDAO must be assigned before csDAO, because csDAO receives
     * getFileRevisionDAO(), which would still be null if the two lines were swapped.
     */
    protected Svn2Cache(long serial, int instance, InfinityDbHandle infDb, LuceneConnection<LuceneIndexes> luceneConnection,
                        LicenseEnforcer licenseEnforcer,
                        IndexingContext indexingContext, SvnRepositoryInfo svnRepositoryInfo,
                        Svn2ClientPool clientPool) {
        super(svnRepositoryInfo.getConfig().getStatus(), serial, instance, infDb, luceneConnection, new SvnStringTables(infDb),
                licenseEnforcer, indexingContext,
                svnRepositoryInfo.isCaseSensitive());
        this.repositoryInfo = svnRepositoryInfo;
        this.clientPool = clientPool;
        this.fileRevDAO = new SvnRevInfoDAO(getInfDb(), getStringTables(),
                svnRepositoryInfo.getPathMatcher(), svnRepositoryInfo.getName(), getLicenseEnforcer());
        this.csDAO = new SvnChangeSetDAO(svnRepositoryInfo.getConfig().getStatus(), getInfDb(), getStringTables(),
                getFileRevisionDAO(), getLicenseEnforcer());
        // -1 means no revision has been recorded yet; only setLatestRevision changes it.
        this.latestRevision = -1;
    }

    public ReentrantLock getDiffTextLock() {
        return diffTextLock;
    }

    @Override
    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return fileRevDAO.getCommonRevInfoDAO();
    }

    @Override
    public SvnChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    @Override
    public SvnRevInfoDAO getFileRevisionDAO() {
        return fileRevDAO;
    }

    /**
     * race condition: precondition must be that path is valid
     */
    @Override
    public FileRevision findFileRevision(Path path, String revision) throws DbException {

        // A null or empty revision returns null without consulting the base cache at all.
        if (StringUtils.isEmpty(revision)) return null;

        // The DAO fallback below runs only when the base cache has no entry for this exact path
        // and revision.
        FileRevision file = super.findFileRevision(path, revision);
        if (file == null) {
            // move to non-head revision
            try {
                // A non-numeric revision throws here and lands in the catch, so the method returns
                // the base cache's null.
                long rev = Long.parseLong(revision);

                long logicalCsid = -1;
                final Path logical = repositoryInfo.getPathMatcher().getLogicalPath(path);
                if (logical != null) {
                    logicalCsid = fileRevDAO.getLatestLogicalPathChangeUpto(logical, rev);
                    // The logical file is used directly only when the logical path changed at
                    // exactly rev. Otherwise its changeset is kept in logicalCsid as a second
                    // choice in case the physical lookup finds nothing.
                    if (logicalCsid == rev) {
                        file = getLogicalFileRevision(logical, rev);
                    }
                }

                if (file == null) {
                    // rev is passed as an upper bound, and any result other than -1 becomes the
                    // revision of the key loaded. For example, if the DAO returns 100 for a
                    // request at 110, the key (path, "100") is loaded.
                    final long csidChange = fileRevDAO.getLatestPathChangeUpto(path, rev, false);
                    if (csidChange != -1) {
                        file = getFileRevision(new RevInfoKey(path, String.valueOf(csidChange)));
                    } else if (logicalCsid != -1) {
                        // Reached only when the physical path yields -1 but the logical path had a
                        // change at logicalCsid, which is then used instead of rev.
                        file = getLogicalFileRevision(logical, logicalCsid);
                    }
                }
            }
            catch (NumberFormatException nfe) {
                // not a numbered revision
            }
        }//if
        return file;
    }

    @Override
    public FileRevision getFileRevisionAtTag(Path physicalPath, String tag) {
        FileRevision fileRev = super.getFileRevisionAtTag(physicalPath, tag);
        // Without a tag mapping, the revid found for the physical path with -1 as the revision
        // argument is loaded as-is.
        if (fileRev == null) {
            // there is no mapping, but we can still find a revision for this path using fileRevisionDAO

            // get latest revision of path as it existed at this tag
            int revid = fileRevDAO.getRevId(physicalPath, -1);
            fileRev = getFileRevision(revid);
        }
        return fileRev;
    }

    /**
     * Find file revision of logical path using numbered revision
     */
    private FileRevision getLogicalFileRevision(Path logical, long csid) {
        FileRevision file = null;
        // -1 means the DAO has no revision of this logical path at csid, and the method then
        // returns null.
        final int rid = fileRevDAO.getLogicalPathRevid(logical, csid);
        if (rid != -1) {
            file = fileRevDAO.load(rid);
        }
        return file;
    }

    public String getRepositoryName() {
        return repositoryInfo.getName();
    }

    @Nullable
    public String getDefaultBranch() {
        // "trunk" is the only branch name checked, so any other layout yields null.
        if (hasBranch("trunk")) {
            return "trunk";
        } else {
            return null;
        }
    }

    /**
     * todo: what about branches.? revision at a branch doesnt really exist in docross, unless we convert to logical.
     */
    public Path[] listFiles(Path dir) throws DbException {
        Path[] files;

        // A non-null tag root means dir lies inside a tag. Tagged listings are then rebuilt from
        // the DAO's tagged entries of the logical path instead of the physical directory.
        final Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(dir);
        if (tagRoot == null) {
            files = super.listFiles(dir);
        } else {
            final String tag = repositoryInfo.getPathMatcher().getTag(dir);
            Path logic = repositoryInfo.getPathMatcher().getLogicalPath(dir);
            // file type 1: files
            final Set<Path> paths = getTaggedPaths(logic, 1, tag, tagRoot);
            // The set is a TreeSet, so tagged file listings come back sorted and without
            // duplicates.
            files = paths.toArray(new Path[paths.size()]);
        }
        return files;
    }

    public Path[] listDirs(Path dir) throws DbException {
        // For tagged directories the physical listing is kept and merged with the tagged entries
        // below.
        Path[] files = super.listDirs(dir);

        final Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(dir);
        if (tagRoot != null) {
            final String tag = repositoryInfo.getPathMatcher().getTag(dir);
            Path logic = repositoryInfo.getPathMatcher().getLogicalPath(dir);
            // The hash set drops entries that appear both physically and as tagged entries, so the
            // returned order is unspecified.
            final Set<Path> paths = Sets.newHashSet(files);
            // file type 2: directories
            paths.addAll(getTaggedPaths(logic, 2, tag, tagRoot));
            if (paths.contains(dir)) {
                paths.remove(dir); // strip out this dir if it got inadvertantly included
            }
            files = paths.toArray(new Path[paths.size()]);
        }
        return files;
    }

    private Set<Path> getTaggedPaths(final Path logic, final int fileType, final String tag, final Path tagRoot)
            throws DbException {
        // -1 is passed as the limit argument, the same value getPhysicalPathAtTag documents as
        // meaning all revisions.
        final IntList pathids = fileRevDAO.getTaggedDirEntries(logic, fileType, tag, -1);
        final Set<Path> paths = new TreeSet<Path>();
        for (Integer pathid : pathids) {
            final RevInfoKey key = getKey(pathid);
            // create the tagged pathname
            final Path tail = repositoryInfo.getPathMatcher().getLogicalTail(key.getPath());
            // Each result is the tag root joined with the logical tail of the stored path, so
            // entries are reported under the tag the caller browsed rather than where the DAO
            // stored them.
            paths.add(new Path(tagRoot, tail.getPath()));
        }
        return paths;
    }

    /**
     * Untagged paths are judged by the type of their latest physical revision, tagged paths by
     * their latest revision at that tag. Both helpers return -1 for unknown paths, so those are
     * neither files nor directories.
     */
    public boolean isFile(Path path) throws DbException {
        String tag = repositoryInfo.getPathMatcher().getTag(path);
        if (tag == null) {
            return getPathFileType(path) == 1;
        } else {
            return getTaggedFileType(path, tag) == 1;
        }
    }

    public boolean isDir(Path p) throws DbException {
        // Root counts as a directory even if the index holds no revision for it.
        if (p.isRoot()) return true; // this is just an academic point whether root is a dir or not
        String tag = repositoryInfo.getPathMatcher().getTag(p);
        if (tag == null) {
            return getPathFileType(p) == 2;
        } else {
            return getTaggedFileType(p, tag) == 2;
        }
    }

    private int getTaggedFileType(Path physPath, final String tag) throws DbException {
        // find the latest revision of this path at this tag
        final Path logpath = repositoryInfo.getPathMatcher().getLogicalPath(physPath);
        final int revid = fileRevDAO.getTaggedPathRevid(logpath, tag, -1);
        // -1 here matches neither type 1 nor type 2, so isFile and isDir both report false for a
        // path missing at the tag.
        return revid == -1 ? -1 : fileRevDAO.getFileType(revid);
    }

    private int getPathFileType(Path path) throws DbException {
        final int revid = getLastestRevId(path);
        // getLastestRevId may itself yield -1 when the path has no recorded change, which is
        // passed through unchanged.
        return revid == -1 ? -1 : fileRevDAO.getFileType(revid);
    }

    /**
     * kopt and symrev are ignored; text and binary content are fetched the same way.
     */
    public void getTextRevision(RevInfoKey revInfoKey, final OutputStream outputStream, String kopt,
                                final String symrev)
            throws IOException, DbException {
        getBinaryRevision(revInfoKey, outputStream);
    }

    /**
     * Streams the content of the file revision from SVN; writes nothing if the revision is unknown or deleted.
     * <p/>
     * todo: optimise callers
     */
    public void getBinaryRevision(RevInfoKey revInfoKey, final OutputStream outputStream)
            throws IOException, DbException {
        long rev;
        try {
            // Unlike getFileRevision(RevInfoKey), which returns null for a non-numeric revision,
            // this method throws NotFoundException.
            rev = Long.parseLong(revInfoKey.getRev());
        } catch (NumberFormatException e) {
            throw new NotFoundException("file/revision not found: " + revInfoKey);
        }

        final int revid = fileRevDAO.getRevId(revInfoKey.getPath(), rev);
        // Unknown or deleted revisions return without writing anything, so callers cannot tell
        // them apart from an empty file by the stream alone.
        if (revid == -1 || fileRevDAO.isDeleted(revid)) return;

        final Revision revision = new Revision.Number(rev);

        // The client is allocated before the try, and the finally block returns it even when the
        // directory check below throws.
        SvnThrottledClient client = clientPool.allocateClient();

        try {
            // isFile looks at the path's latest or tagged revision type, not its type at rev.
            if (!isFile(revInfoKey.getPath())) {
                throw new DbException("Unable to get binary rev for a directory : " + revInfoKey.getPath());
            }
            String contentURL = repositoryInfo.getPathURL(revInfoKey.getPath(), rev);
            // The content URL is built for rev, and the same revision is used as both peg and
            // operative revision.
            client.streamFileContent(contentURL, revision, revision, outputStream);
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception loading SVN content for " + revInfoKey, e);
            // Only RepositoryClientException is logged and wrapped here; a DbException from the
            // directory check propagates unchanged.
            throw new DbException("SVN Client exception fetching content: " + e.getMessage(), e);
        } finally {
            clientPool.returnClient(client);
        }
    }

    /**
     * Falls back to the repository's default charset if the mime-type gives none
     */
    public Charset getTextEncoding(RevInfoKey rkey) throws DbException {
        Charset encoding = null;
        try {
            // Any failure in this block, including a non-numeric revision, is logged and rethrown
            // wrapped in a DbException.
            int revid = fileRevDAO.getRevId(rkey.getPath(), Long.parseLong(rkey.getRev()));
            String mimetype = fileRevDAO.getSvnProperty(revid, "svn:mime-type");
            encoding = SvnMimeUtils.getMimeTypeCharset(mimetype);
            // No charset in the svn:mime-type property, or no property at all if the helper
            // returns null for it, falls back to the repository's configured charset.
            if (encoding == null) {
                encoding = repositoryInfo.getDefaultCharset();
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception accessing mime-type of " + rkey.getPath(), e);
            throw new DbException(e);
        }
        return encoding;
    }

    @Override
    public FileRevision getFileRevision(final int revid) throws DbException {
        return getFileRevision(revid, false);
    }

    @Override
    public FileRevision getFileRevision(final int revid, boolean lazy) throws DbException {
        // The lazy flag chooses between the DAO's loadLazy and its full load for the same revid.
        return lazy ? fileRevDAO.loadLazy(revid) : fileRevDAO.load(revid);
    }

    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        // A null key or a non-numeric revision yields null rather than an exception; the latter is
        // only logged at debug level.
        if (rkey == null) return null;
        
        final Path fpath = rkey.getPath();
        long rev;
        try {
            rev = Long.parseLong(rkey.getRev());
        } catch (NumberFormatException nfe) {
            Logs.APP_LOG.debug("Invalid revision: " + rkey);
            return null;
        }
        final int revid = fileRevDAO.getRevId(fpath, rev);

        SvnRevInfo revInfo = null;
        // revid -1 means the DAO knows no revision of this path at rev, and null is returned.
        if (revid != -1) {
            revInfo = fileRevDAO.load(revid);
            final SvnLogicalPathMatcher matcher = repositoryInfo.getPathMatcher();
            // A tagged path whose stored revision belongs to a different path is the tag's view of
            // an underlying file. Its revision number is overwritten with the tag root's revision
            // at rev. For example, a request for a file under a tag at 50 whose tag root resolves
            // to "42" comes back with SVN revision 42.
            if (matcher.isTag(fpath) && !revInfo.getPath().equals(fpath)) {
                // this is a tagged version of the fpath
                // we need to fill in the rid of the tagged root's file dir, not the rid of the latest file change
                // so: get the tag root
                final Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(fpath);
                // and get the revid of the tagRoot at the csid requested
                final int tagRootRevid = fileRevDAO.getRevId(tagRoot, rev);
                final String tagRev = fileRevDAO.getRevision(tagRootRevid);
                if (tagRev != null) {
                    // The tag root's revision string is assumed numeric; parseLong throws if it is
                    // not.
                    revInfo.setSVNRevision(Long.parseLong(tagRev));
                } else {
                    Logs.APP_LOG.warn("Tag structure inconsistency seen for repository '"+getRepositoryName()+"'. This can occur when symbolic structure settings for the repository are changed, but no re-index has been performed. Consider re-indexing this repository.");
                }
            }
        }
        return revInfo;
    }

    public String getChangeSetId(int revid) throws DbException {
        return fileRevDAO.getRevision(revid);
    }

    public SvnRevInfo getLatestFileRevision(Path path) throws DbException {
        final int revid = getLastestRevId(path);
        // revid may be -1 for a path with no recorded change, and it is passed straight to the
        // lazy load.
        final SvnRevInfo revInfo = (SvnRevInfo) getFileRevision(revid, true);
        return revInfo;
    }

    public FileHistory getFullFileHistory(final Path path, final boolean ignorePhysicalPathCopies) throws DbException {
        // Keyed by changeset id, so the history stays ordered by ascending revision number.
        final TreeMultimap<Long, FileRevision> map = TreeMultimap.create();

        SvnLogicalPathMatcher matcher = repositoryInfo.getPathMatcher();

        // In the absence of a physical path change, we do not care about preserving history across logical path
        // re-mappings when viewing a tag.
        final boolean includeLogicalChanges = !ignorePhysicalPathCopies || matcher.isTag(path);
        final Path logicalPath = includeLogicalChanges ? matcher.getLogicalPath(path) : null;

        long csid;
        // If the matcher maps the path to no logical path, the physical path's latest change is
        // used even when logical changes were requested.
        if (includeLogicalChanges && logicalPath != null) {
            csid = fileRevDAO.getLatestLogicalPathChange(logicalPath);
        } else {
            csid = fileRevDAO.getLatestPathChange(path);
        }

        final RevInfoKey rkey = new RevInfoKey(path, Long.toString(csid));
        // Ancestry is walked back from the latest change found, with the final flag passed as the
        // inverse of includeLogicalChanges.
        SortedMapFileHistory.addFileAncestry(this, map, rkey, true, !includeLogicalChanges);

        return new Svn2FileHistory(repositoryInfo.getPathMatcher(), path, map);
    }

    @Override
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException {
        // Paths whose revision resolves to null, empty or "-1" are left out, so the result can
        // have fewer entries than the input map.
        Map<Path, String> resolvedCache = new HashMap<Path, String>();
        for (Path path : patchRevisions.keySet()) {
            RevisionIdentifier original = patchRevisions.get(path);
            String resolved = resolveRevisionForPatch(path, original.getId());

            if (!Strings.isNullOrEmpty(resolved) && !"-1".equals(resolved)) {

                resolvedCache.put(path, resolved);
            }
        }
        return resolvedCache;
    }

    private String resolveRevisionForPatch(final Path path, final String revision) throws DbException {
        try {
            // The DAO result is turned into a string as-is, so "no change found" comes back as
            // "-1" and is filtered by the caller.
            final long daoResult = fileRevDAO.getLatestPathChangeUpto(path, Long.parseLong(revision), false);
            return String.valueOf(daoResult);
        }
        catch (NumberFormatException e) {
            // SVN revisions are numbers. We can't generate a diff for non-numeric revision.
        }
        return null;
    }

    /**
     * Used instead of getFullFileHistory when we are only interested in revisions on this physical Path.
     * In particular, we are really only interested in revisions that are non-renames or unique.
     */
    public Svn2FileHistory getFileHistory(Path physicalPath, final boolean ignorePhysicalPathCopies)
            throws DbException {

        final Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(physicalPath);
        final String tag = repositoryInfo.getPathMatcher().getTag(physicalPath);
        TreeMultimap<Long, Integer> paths;
        // When copies are ignored or the path has no logical mapping, only the physical path's own
        // revisions are read, copied from a plain map into a multimap so both branches share one
        // type.
        if (ignorePhysicalPathCopies || logicalPath == null) {
            paths = TreeMultimap.create();
            final Map<Long, Integer> csids = fileRevDAO.getPathRevisions(physicalPath);
            for (Map.Entry<Long, Integer> entry : csids.entrySet()) {
                paths.put(entry.getKey(), entry.getValue());
            }
        } else {
            paths = fileRevDAO.getLogicalPathRevisions(logicalPath);
        }

        TreeMultimap<Long, FileRevision> history = TreeMultimap.create();
        for (Long csid : paths.keySet()) {
            for (int revid : paths.get(csid)) {
                SvnRevInfo revision = fileRevDAO.load(revid);
                // Entries from the logical index whose stored logical path differs from this
                // path's are dropped, logged only at debug level.
                if (logicalPath != null && !logicalPath.equals(revision.getLogicalPath())) {
                    Logs.APP_LOG.debug("Skipping revision as logical path did not match");
                } else {
                    // For a tagged path only revisions carrying that tag are kept; for an untagged
                    // path every remaining revision is kept.
                    boolean includeRevision = (tag == null || revision.getTags().contains(tag));
                    if (includeRevision) {
                        history.put(csid, revision);
                    }
                }
            }
        }

        return new Svn2FileHistory(repositoryInfo.getPathMatcher(), physicalPath, history);
    }

    // Not dependent on our indexing state of the repository (replicates current SVN blame behaviour).
    public Blame getBlameFallback(RevInfoKey revInfoKey) throws DbException, IOException {
        // A null key is rejected up front; an unknown revision or a non-annotatable file raises
        // PathNotFoundException below.
        if (revInfoKey == null) throw new IllegalArgumentException("SvnCache.getBlame called with null RevInfoKey");
        final int revid = getRevId(revInfoKey);
        final FileRevision revision = revid == -1 ? null : getFileRevision(revid, true);
        if (revision == null) {
            throw new PathNotFoundException("File is not annotatable: revision is null", getRepositoryName(), revInfoKey);
        }
        if (!revision.isAnnotatable()) {
            throw new PathNotFoundException("File is not annotatable", getRepositoryName(), revInfoKey);
        }

        SvnThrottledClient client = null;
        try {
            // Allocation happens inside the try, so the finally block runs returnClient whether or
            // not allocation succeeded.
            client = clientPool.allocateClient();
            long rev = Long.parseLong(revInfoKey.getRev());
            List<BlameChunk> chunks = getSvnBlameChunks(client, rev, revInfoKey);
            return new Blame(chunks);
        } catch (RepositoryClientException e) {
            // Client failures reach callers as IOException, while DbException from chunk lookups
            // passes through unchanged.
            throw new IOException("Exception getting SVN blame for " + revInfoKey+ ": " + e.getMessage(), e);
        }
        finally {
            clientPool.returnClient(client);
        }
    }

    private List<BlameChunk> getSvnBlameChunks(final SvnThrottledClient client, long rev, final RevInfoKey contentKey)
            throws DbException, RepositoryClientException {
        // The timer is ended only on the normal return paths further down.
        Timer timer = new Timer("getSvnBlameChunks(rev=" + rev + ", contentKey=" + contentKey + ")");

        Revision endRev = new Revision.Number(rev);

        // Get the underlying physical path of the file.
        // The physical path may differ from the RevInfo path if the repository is configured for structural handling
        Path path = contentKey.getPath();

        final String pathURL = repositoryInfo.getPathURL(path, rev);
        // A null URL means the content cannot be reached at rev, and an empty chunk list is
        // returned instead of an error.
        if (pathURL == null) {
            Logs.APP_LOG.warn("Unable to annotate " + path + "@" + rev + " as the content is not accessible");
            return Collections.emptyList();
        }

        // Caches up to 1000 lookups for this single blame run, so lines whose path and revision
        // were already seen do not reload the same revision. Values are wrapped in Optional
        // because a Guava loader may not return null.
        final LoadingCache<RevInfoKey, Optional<FileRevision>> fileRevisionCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build(new CacheLoader<RevInfoKey, Optional<FileRevision>>() {
                    @Override
                    public Optional<FileRevision> load(final RevInfoKey key) throws Exception {
                        return Optional.ofNullable(getFileRevision(key));
                    }
                });

        final List<BlameChunk> chunks = new ArrayList<BlameChunk>();
        final BlameCallback blameCallback = new BlameCallback() {
            // Starting at -1 makes the first reported line open a new chunk.
            long currentRev = -1;
            BlameChunk currentChunk = null;

            @Override
            public void singleLine(final long lineNum, final long revision,
                                   final Map<String, byte[]> revProps, final long mergedRevision,
                                   final Map<String, byte[]> mergedRevProps, final String mergedPath,
                                   final String line, final boolean localChange) throws ClientException {
                // Consecutive lines from the same revision extend the current chunk, but once its
                // length reaches 8000 the next line opens a new chunk even for the same revision.
                if (currentRev == revision && currentChunk.getLength() < 8000) {
                    // append current line to current chunk
                    // Limit number of lines per chunk
                    currentChunk.incLength(1);
                } else {
                    // we differ from LogCache.getBlame
                    // we use path directly and dont use makeAbsolute - confirm that we should still do so on non-merged paths
                    String rev = Long.toString(revision);

                    // Lines that arrived through a merge are attributed to the merge source path
                    // mapped to a local path at that revision; other lines use the blamed path.
                    final Path revPath = (mergedPath != null)
                            ? repositoryInfo.getLocalPath(mergedPath, revision)
                            : path;

                    Optional<FileRevision> fileRevision = fileRevisionCache.getUnchecked(new RevInfoKey(revPath, rev));
                    // When no file revision exists for the key, a synthetic chunk is built from
                    // the revision string and the blamed path, not revPath.
                    currentChunk = fileRevision.map(r -> new BlameChunk(r, (int) lineNum, (int) lineNum))
                            .orElseGet(() -> new BlameChunk(new SyntheticBlameInfo(rev, rev, path),
                                    (int) lineNum, (int) lineNum, 1));
                    currentRev = revision;
                    chunks.add(currentChunk);
                }
            }
        };

        if (supportedBlameMergeInfo.get()) {
            // Try blame including merge information first
            try {
                // Blame covers revisions 0 through endRev, pegged at endRev; this call and the
                // retries below differ only in the second boolean flag.
                client.blame(pathURL, endRev, new Revision.Number(0), endRev,
                        true, true, blameCallback);
            } catch (RepositoryClientException e) {
                // Only a ClientException carrying this specific APR error code triggers the retry
                // without merge information; any other failure is rethrown below.
                if (e.getCause() instanceof ClientException && ((ClientException)e.getCause()).getAprError() == 200007) {
                    Logs.APP_LOG.warn("No merge info found when calculating file blame. Please upgrade SVN repository " +
                            repositoryInfo.getRepositoryURL() + " to the latest supported version (" +
                            HelpUtil.getFishEyeHelpPath("fisheye.supported.platforms") + ") and restart Fisheye repository '" +
                            repositoryInfo.getName() + "'", e);

                    // Clearing the flag affects every later blame on this instance, which then
                    // goes straight to the non-merge call in the else branch.
                    supportedBlameMergeInfo.set(false);
                    client.blame(pathURL, endRev, new Revision.Number(0), endRev,
                            true, false, blameCallback);
                } else {
                    throw e;
                }
            }
        } else {
            client.blame(pathURL, endRev, new Revision.Number(0), endRev,
                    true, false, blameCallback);
        }
        // The chunk count goes into the timer's end message.
        timer.end("chunks=" + chunks.size());
        return chunks;
    }

    public com.evbevex.fisheye.ScmType getRepositoryType() {
        return ScmType.SVN;
    }

    /**
     * Svn has no Similar Id or Partial ChangeSet functionality
     */
    public List<String> getSimilarChangeSetIds(final String id) throws DbException {
        // Always empty, whatever the id.
        return Collections.emptyList();
    }

    /**
     * Svn has no Similar Id or Partial ChangeSet functionality
     */
    public List<String> findSimilarPartialChangeSetIds(final String id) throws DbException {
        return Collections.emptyList();
    }

    public String getImpliedBranch(Path p) {
        // The branch comes purely from the matcher's reading of the path, not from the index.
        return repositoryInfo.getPathMatcher().getBranch(p);
    }

    @Override
    public DirInfo findDirInfo(Path dir) throws DbException {

        final SvnLogicalPathMatcher matcher = repositoryInfo.getPathMatcher();
        String containerid = matcher.getContainerId(dir);
        // Tag directories are resolved by loading the path's revid with -1 as revision, and their
        // directory info is read from the stored key's path. If no revid or key exists, null is
        // returned.
        if (containerid.startsWith("tag:")) {
            final int taggedRevid = fileRevDAO.getRevId(dir, -1);
            final RevInfoKey key = taggedRevid != -1 ? getKey(taggedRevid) : null;
            if (key == null) return null;

            // For tags, we need to get the underlying physical path of the tag before finding the directory!
            return super.findDirInfo(key.getPath());
        }

        return super.findDirInfo(dir);
    }


    @Override
    public AndQuery3 findRevisionsUnderDirQuery3(final Path dir, final boolean fromlogicalpath) {
        // The logical query is used only when requested and the matcher maps dir to a logical
        // path; otherwise the physical query on dir is built.
        if (fromlogicalpath) {
            final Path logical = repositoryInfo.getPathMatcher().getLogicalPath(dir);
            if (logical != null) {
                return findRevisionsUnderLogicalDir3(logical);
            }
        }
        return CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, isCaseSensitive());
    }

    @Override
    public AndQuery3 findRevisionsUnderDirAndBranchQuery3(final Path dir, final String branch,
                                                          final boolean fromlogicalpath) {
        if (fromlogicalpath) {
            final Path logical = repositoryInfo.getPathMatcher().getLogicalPath(dir);
            if (logical != null) {
                // In the logical case the branch argument is not used; the query is the same one
                // findRevisionsUnderDirQuery3 builds.
                return findRevisionsUnderLogicalDir3(logical);
            }
        }
        return CommonQuery3Helper.findRevisionsUnderDirAndBranchAndQuery3(dir, branch, isCaseSensitive());
    }

    /**
     * Util function that will find revision id's under the logical path
     * Return paths will be logical. The term key is also the logical path instead of the physical path.
     */
    public static AndQuery3 findRevisionsUnderLogicalDir3(Path dir) {
        AndQuery3 query = new AndQuery3();
        // A null dir is looked up with an empty path string instead of failing.
        String dirpath = dir == null ? "" : dir.getPath();
        query.addClause(new TermLookupQuery3(SvnSchema.E_LOGICAL_PATHS, SvnSchema.I_LOGICALPARENTPATHS_TO_REVID, dirpath, null));
        return query;
    }

    @Override
    protected boolean isLogicalPathsSupported() {
        return true;
    }

    public boolean isCaseSensitive() {
        return repositoryInfo.isCaseSensitive();
    }

    public SvnChangeSet getChangeSet(String csid) throws DbException {
        return csDAO.load(csid);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Convenience methods

    private int getLastestRevId(Path physicalPath) throws DbException {
        // csid can be -1 for a path with no recorded change; it is passed to getRevId unchanged.
        long csid = fileRevDAO.getLatestPathChange(physicalPath);
        return fileRevDAO.getRevId(physicalPath, csid);
    }

    public void setLatestRevision(long latestRevision) {
        this.latestRevision = latestRevision;
    }

    public long getLatestRevision() {
        return latestRevision;
    }

    public long getLatestIndexedCsid() {
        // Read from the changeset DAO on each call, so it can differ from latestRevision, which
        // only changes through setLatestRevision.
        return getChangeSetDAO().getLastCsid();
    }

    protected Set<Integer> getRevisionIds(Path path, boolean isLogicalPath) throws DbException {
        if (isLogicalPath) {
            // Logical path lookups go to the SVN revision-info DAO; physical ones use the base
            // implementation.
            return fileRevDAO.getRevidsForLogicalPath(path);
        } else {
            return super.getRevisionIds(path, isLogicalPath);
        }
    }

    protected List<Integer> orderRevisions(Iterable<Integer> metaRevisions) throws DbException {
        // Ordering is delegated to the common DAO with its flag set to false.
        return getCommonRevInfoDAO().orderRevisions(metaRevisions, false);
    }

    public Set<Path> getPhysicalPathsAtBranch(final String branch, final Path logicalPath) throws DbException
    {
        // Collects every revision of the logical path across all changesets, whatever branch it
        // sits on.
        final TreeMultimap<Long, Integer> csIdsToRevIds = fileRevDAO.getLogicalPathRevisions(logicalPath);

        final SortedIntSet revids = new SegmentedIntSet();
        for (final Integer i : csIdsToRevIds.values()) {
            // Revids already in the set skip the branch lookup, so a revid listed under several
            // changesets is not checked again once it has matched.
            if (!revids.get(i) && fileRevDAO.getBranch(i).equals(branch)) {
                revids.set(i);
            }
        }
        SortedIntSet pathIds = fileRevDAO.getPhysicalPaths(revids);

        final Set<Path> paths = new HashSet<Path>();
        // Walks the set bits in ascending order; the paths go into a HashSet, so callers get them
        // in no defined order.
        for (int pathid = pathIds.nextSetBit(0); pathid >= 0; pathid = pathIds.nextSetBit(pathid + 1)) {
            paths.add(fileRevDAO.getPath(pathid));
        }
        return paths;
    }

    /**
     * Returns the physical path of the given path at a specific tag limited by the changeset limit.
     * @param logicalPath whose physical path must me found.
     * @param tag name of a tag to search the physical path at.
     * @param changesetLimit limits which revisions to consider. Use -1 to consider all revisions.
     * @param matcher logical path matcher required to exclude non tagged revisions.
     * @return physical path or null if not found.
     */
    public Path getPhysicalPathAtTag(final Path logicalPath, final String tag,
                                       final int changesetLimit, final SvnLogicalPathMatcher matcher) throws DbException {
        Path lp = logicalPath;
        // The DAO is asked for a tagged revision of the logical path itself first; -1 means none
        // within changesetLimit.
        int revId = fileRevDAO.getTaggedPathRevid(lp, tag, changesetLimit);
        if (revId == -1) {
            return null;
        }
        RevInfoKey rk = fileRevDAO.getKey(revId);
        // TODO there is an assumption that we don't create a tag until there is something in it.
        // the check and the trimLast are there to support people who do create empty tags.
        while (!lp.isRoot() && rk != null  && !tag.equals(matcher.getTag(rk.getPath()))) {
            lp = lp.trimLast();
            revId = fileRevDAO.getTaggedPathRevid(lp, tag, changesetLimit);
            if (revId == -1) {
                return null;
            }
            rk = fileRevDAO.getKey(revId);
        }
        // The final check means that reaching root without a path under the tag, or a missing key,
        // still yields null.
        return rk != null && tag.equals(matcher.getTag(rk.getPath())) ? rk.getPath() : null;
    }

    @Override
    public Optional<Blame> getBlame(final RevInfoKey revInfoKey, final boolean fallbackOnException)
            throws DbException, IOException
    {
        // Only use the Fisheye algorithm against repositories that has completed history indexing
        String csidString = revInfoKey.getRev();
        // The revision string is used as the changeset id, so the stored blame algorithm runs only
        // for changesets the index marks complete.
        SvnChangeSet svnChangeSet = getChangeSetDAO().getChangeSet(csidString);
        if (svnChangeSet == null || svnChangeSet.getIndexingState() != ChangeSetIndexingState.COMPLETE) {
            // Always fallback to SVN for a repository that is indexing.
            return fallbackOnException ? Optional.of(getBlameFallback(revInfoKey)) : Optional.empty();
        } else {
            return super.getBlame(revInfoKey, fallbackOnException);
        }
    }

    /**
     * Resolves the logical path to a physical path on the branch before looking up the head revision;
     * uses the logical path itself if no physical path is found.
     */
    @Override
    public FileRevision getHeadRevisionOnBranchAtPath(final String branchName, final Path logicalPath) {
        Set<Path> physicalPaths = getPhysicalPathsAtBranch(branchName, logicalPath);
        // With several physical matches, the first from a HashSet is taken, so which one wins is
        // not defined. With none, the logical path is passed on unchanged.
        Path physicalPath = physicalPaths.isEmpty() ? logicalPath : physicalPaths.iterator().next();
        return super.getHeadRevisionOnBranchAtPath(branchName, physicalPath);
    }

    @Override
    protected List<Path> findPathRoots(final Path suffix, EggTimer timer) throws IOException, DbException {
        // Suffix search runs against this repository's database and common DAO, honouring its case
        // sensitivity.
        return SuffixSearchUtil.findPathRoots(getInfDb(), getCommonRevInfoDAO(), suffix, isCaseSensitive(), timer);
    }
}
