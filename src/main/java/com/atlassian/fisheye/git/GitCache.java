/*
 * Serves Git file content, blame and revision lookups for the indexed repository by combining git
 * commands run through the shared GitContext with the stored changeset, file revision and manifest
 * DAOs. The public constructor builds the string tables and DAOs once, and every lookup goes
 * through them or through context.executeCommand. Patch anchoring turns a commit or content hash
 * into a commit id: it finds the path's blob hash at a commit with ls-tree, then maps that hash
 * back to the newest stored file revision. Manifest lookups use a stored common manifest when one
 * exists and otherwise fall back to the same ls-tree and content-hash route.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dvcs.DvcsCache;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.git.client.GitBlameParser;
import com.atlassian.fisheye.git.client.GitClientManifestDAO;
import com.atlassian.fisheye.git.client.GitCommandBuilder;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.fisheye.git.client.GitListTreeOutputHandler;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.atlassian.fisheye.git.db.GitChangeSetDAO;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.atlassian.fisheye.git.db.GitRevInfoDAO;
import com.atlassian.fisheye.git.db.GitStringTables;
import com.atlassian.fisheye.manifest.CommonManifest;
import com.atlassian.fisheye.manifest.CommonManifestDAO;
import com.atlassian.fisheye.manifest.CommonManifestDAOImpl;
import com.atlassian.utils.process.CopyOutputHandler;
import com.evbevex.crucible.revision.diff.HashMatchType;
import com.evbevex.crucible.revision.diff.parser.RevisionHeaderFix;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.GitTreeNode;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SyntheticBlameInfo;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Git-specific cache: the generic DVCS base class supplies the database handle, string tables and
 * license checks, and this class adds the git command calls and hash resolution rules.
 */
public class GitCache extends DvcsCache<GitRevInfo, GitChangeSet, GitStringTables>
{
    /**
     * Holds the repository configuration and runs git commands; it also maps between local paths
     * and server paths for blame and ls-tree.
     */
    private final GitContext context;

    /**
     * Owns file revision storage and content-hash lookups; it is linked to csDAO after both are
     * built.
     */
    private final GitRevInfoDAO fileRevDAO;
    private final GitChangeSetDAO csDAO;
    private final GitClientManifestDAO manifestDAO;
    /**
     * Stored per-commit path-to-commit maps, tried first by getFileRevisionAtManifest before any
     * git command is run.
     */
    private final CommonManifestDAO commonManifestDAO;

    protected GitCache()
    {
        // Passes null or zero for every base-class argument and leaves every field null, so only
        // the public constructor gives an instance whose lookups have collaborators to call.
        super(null, 0L, 0, null, null, null, null, null, null, null);

        context = null;

        fileRevDAO = null;
        csDAO = null;
        manifestDAO = null;
        commonManifestDAO = null;
    }

    public GitCache(long cacheSerial, int version, GitContext context, String repositoryName, InfinityDbHandle dbh,
            LuceneConnection<LuceneIndexes> luceneConnection, LicenseEnforcer licenseEnforcer,
            IndexingContext indexingContext)
    {
        super(
                context.getConfig().getStatus(),
                cacheSerial,
                version,
                dbh,
                luceneConnection,
                new GitStringTables(dbh),
                licenseEnforcer,
                indexingContext,
                repositoryName,
				context);

        this.context = context;

        // The file revision DAO is built first because the changeset DAO takes it as a constructor
        // argument.
        fileRevDAO = new GitRevInfoDAO(getRepositoryName(),
                                       getInfDb(),
                                       getStringTables(),
                                       getLicenseEnforcer());
        csDAO = new GitChangeSetDAO(context.getConfig().getStatus(),
                                    getInfDb(),
                                    getStringTables(),
                                    fileRevDAO,
                                    getLicenseEnforcer());
        // The two DAOs depend on each other, so the back reference is set only once csDAO exists.
        fileRevDAO.setChangeSetDAO(csDAO);

        // Receives this cache itself, so it is created after the DAOs and context fields it may
        // read are assigned.
        manifestDAO = new GitClientManifestDAO(this);
        commonManifestDAO = new CommonManifestDAOImpl(dbh, getStringTables());
    }

    /**
     * Charset used to decode blame and ls-tree output, taken from the repository's SCM
     * configuration.
     */
    protected Charset getEncoding()
    {
        return context.getScmConfig().getEncoding();
    }

    @Override
    public void getBinaryRevision(RevInfoKey key, OutputStream outputStream) throws IOException, DbException
    {
        try
        {
            GitRevInfo revInfo = getFileRevision(key);
            // git cat-file runs only when the revision's destination hash differs from this
            // constant; otherwise nothing is written to the stream.
            if (!revInfo.getDestHash().equals("0000000000000000000000000000000000000000"))
            {
                GitCommandBuilder command = new GitCommandBuilder("cat-file", "blob");
                command.append(revInfo.getDestHash());

                CopyOutputHandler copyHandler = new CopyOutputHandler(outputStream);

                // Streams the blob bytes straight into the caller's stream through
                // CopyOutputHandler, with no buffering here.
                context.executeCommand(command, copyHandler);
            }
        }
        catch (DvcsProcessException e)
        {
            // A git process failure is rethrown as DbException naming the key; the finally block
            // still flushes whatever was copied.
            throw new DbException("Unable to get content for " + key, e);
        }
        finally
        {
            outputStream.flush();
        }
    }

    /**
     * Maps a possibly short content hash to a commit id. Every stored full hash that matches the
     * prefix is tried, and for each one with revisions on this path the newest revision is kept.
     * The last matching full hash therefore wins, and an error is logged when more than one
     * matches. Returns null when nothing matches.
     */
    private String resolveRevisionForContentHash(Path path, String contentHash)
        throws DbException
    {
        GitRevInfo found = null;
        // A short prefix may expand to several full hashes; a full hash normally yields one entry.
        List<String> longContentHashes = fileRevDAO.resolveContentHash(contentHash);

        for(String longContentHash : longContentHashes)
        {
            List<GitRevInfo> revs = getFileRevisionsForContentHash(longContentHash, path);
            if (revs.size() > 0)
            {
                if (found != null)
                {
                    Logs.APP_LOG.error("While resolving a commit id, the short content hash '"+ contentHash + "' resolved into more " +
                                       "than one full hash for the path '"+ path.getPath() +"'. You should supply a full content " +
                                       "hash to ensure FishEye uses the correct one.");
                }
                // take the newest candidate
                found = Ordering.from(FileRevision.NEWEST_FIRST_COMPARATOR).min(revs);
            }
        }

        if (found != null)
        {
            // The changeset that introduced this content on the path is the anchor returned to
            // patch resolution.
            return found.getChangeSetId();
        }

        return null;
    }

    @Override
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions)
            throws DbException
    {
        // Paths that fail to resolve are left out rather than mapped to null, so the result may
        // hold fewer entries than the input.
        Map<Path, String> resolvedCache = new HashMap<Path, String>();

        for(Path path : patchRevisions.keySet())
        {
            RevisionIdentifier revision = patchRevisions.get(path);

            String commitHash = getRevisionHash(path, revision);
            if (commitHash != null)
            {
                resolvedCache.put(path, commitHash);
            }
        }

        return resolvedCache;
    }

    /**
     * Picks one of three routes. An id that does not look like a revision anchors to the head of
     * the main branch. A COMMIT-typed id is expanded to a full commit hash, and the path's blob
     * hash at that commit is mapped back to the commit that introduced it. Any other id, or a
     * commit hash that is not found, is treated as a content hash. For example, commit "abc1234"
     * expands to its full hash, ls-tree gives the blob hash, and the newest revision holding that
     * blob supplies the commit id.
     */
    private String getRevisionHash(Path path, RevisionIdentifier revision)
    {
        if (!RevisionHeaderFix.isPotentiallyARevision(revision.getId()))
        {
            //if the revision is not set or is a non-revision string, use the file at head of the main branch
            return getRevisionHashAtMainBranchHead(path);
        }
        else if (HashMatchType.COMMIT.equals(revision.getType()))
        {
            // We got a full or short SHA hash so lets resolve it into a full hash
            String commitHash = csDAO.getLongCommitHash(revision.getId());
            if (commitHash != null)
            {
                // Runs git ls-tree at the full commit; null means the path is not present in that
                // commit's tree.
                String contentHash = getContentHashForPathAtRevision(path, commitHash);
                if (contentHash != null)
                {
                    return resolveRevisionForContentHash(path, contentHash);
                }
                else
                {
                    Logs.APP_LOG.error("While anchoring a patch, the content hash '" +contentHash + "' was resolved from commit hash '" + commitHash + "' and"
                                   + " path '" + path + "', but could not be resolevd back to a commit hash");
                    // A commit that resolves but lacks this path ends the lookup here; it does not
                    // fall through to content-hash matching.
                    return null;
                }

            }
            // if the commit commitHash doesn't resolve fall back to the content hash
        }

        // Reached for non-commit ids and for commit ids that csDAO cannot expand.
        return resolveRevisionForContentHash(path, revision.getId());
    }

    /**
     * Returns the commit that last set the path's content as of the newest changeset on the
     * default branch, or null if the branch has no changesets or the path is absent there.
     */
    private String getRevisionHashAtMainBranchHead(Path path)
    {
        // With no configured default branch, the lookup uses the branch name "master".
        String defaultBranch = getDefaultBranch() == null ? "master" : getDefaultBranch();
        GitChangeSet changeset = csDAO.getLatestChangesetOnBranch(defaultBranch);

        //if there is no changeset, maybe the repo is empty or this is a new repo - just return null.
        if (changeset == null)
        {
            return null;
        }

        // Reuses the manifest lookup, which yields the revision that wrote the file, not the head
        // changeset itself.
        GitRevInfo targetFileRev = this.getFileRevisionAtManifest(path, changeset.getId());
        //return null if not found
        if (targetFileRev == null)
        {
            Logs.APP_LOG.debug("Couldn't anchor path: " + path + " to head on branch " + defaultBranch);
            return null;
        }
        return targetFileRev.getChangeSetId();
    }

    @Override
    public Blame getBlameFallback(final RevInfoKey revInfoKey)
        throws DbException, IOException
    {
        // Runs git blame in porcelain form with full hashes, for one revision and one server-side
        // path. The -- separator keeps the path from being read as a revision.
        final GitCommandBuilder command = new GitCommandBuilder("blame", "-l", "-p");
        command.append(revInfoKey.getRev());
        command.append("--");
        command.append(context.getServerPath(revInfoKey.getPath()));

        final List<BlameChunk> blameChunks = new ArrayList<BlameChunk>();

        try
        {
            // The parser calls startChunk once per blame chunk, in output order, and chunks are
            // collected in that order.
            context.executeCommand(command, new GitBlameParser(getEncoding())
            {
                @Override
                protected void startChunk(String commit, String filename, int originalLine, int lineNum, int length)
                        throws DbException
                {
                    Path path = context.getLocalPath(filename);
                    RevInfoKey key = new RevInfoKey(path, commit);
                    // A result of -1 means the commit/path pair is not indexed, so a synthetic
                    // entry is built from the raw commit hash.
                    int revid = getRevId(key);
                    FileRevision fileRevision;

                    if (revid == -1)
                    {
                        fileRevision = null;
                    }
                    else
                    {
                        fileRevision = getFileRevision(revid, true);

                        if (fileRevision == null)
                        {
                            // An index id with no loadable revision is logged and then handled
                            // like an unindexed commit.
                            Logs.APP_LOG.warn("Unable to find file revision for " + key + ", line = " + lineNum + ", length = " + length);
                        }
                    }

                    BlameInfo info;
                    if (fileRevision != null)
                    {
                        info = new BlameInfo(fileRevision);
                    }
                    else
                    {
                        // Synthetic entries carry the blamed file's path rather than the chunk's
                        // filename, so lines that came from a renamed file show the current path.
                        info = new SyntheticBlameInfo(commit, DvcsUtils.truncateHash(commit), revInfoKey.getPath());
                    }

                    BlameChunk chunk = new BlameChunk(info, lineNum - 1, originalLine - 1, length);
                    if (fileRevision != null)
                    {
                        // Only indexed revisions get a rev id on the chunk; synthetic chunks keep
                        // the default.
                        chunk.setRevId(fileRevision.getRevID());
                    }
                    blameChunks.add(chunk);
                }
            });
        }
        catch (DvcsProcessException e)
        {
            // Git failures are wrapped as DbException with no extra message.
            throw new DbException(e);
        }

        return new Blame(blameChunks);
    }

    @Override
    public ScmType getRepositoryType() { return ScmType.GIT; }

    /**
     * Git paths are compared case-sensitively, unlike stores where case is folded.
     */
    @Override
    public boolean isCaseSensitive() { return true; }

    @Override
    public GitRevInfoDAO getFileRevisionDAO() { return fileRevDAO; }

    /**
     * Expands csid to a full hash, returning null if it is unknown. A stored common manifest gives
     * the commit that last wrote the path, and that revision is loaded. Without a manifest,
     * ls-tree gives the blob hash, which is mapped back to the revision that introduced it.
     * Returns null whenever the path is absent or cannot be resolved.
     */
    @Override
    protected GitRevInfo getFileRevisionAtManifest(Path path, String csid)
    {
        /* For GIT, path + csid uniquely references both changeset and content so just do the simple thing:
         Find the changeset that matches the csid.
         If that changeset contains the path,
         then reference the file revision that overwrote it at that changeset
         else return null indicating there's no file revision at this changeset */
        String longHash = getLongHash(csid);
        if (longHash == null) return null;
        CommonManifest manifest = commonManifestDAO.load(longHash);
        if (manifest != null)
        {
            String commit = manifest.getPathCommit(path);
            if (commit == null)
            {
                Logs.APP_LOG.debug("The path '" + path + "' does not exist at commit hash '" +longHash + "'");
                return null;
            }
            // The key uses the commit that last wrote the path, which may be older than csid.
            return getFileRevision(new RevInfoKey(path, commit));
        }
        else
        {
            // look up the contentHash associated with this path (files can move), and then search the file
            // revision history to find the matching contentHash, and from there the source csid

            String contentHash = getContentHashForPathAtRevision(path, longHash);
            if (contentHash != null)
            {
                String revisionHash = resolveRevisionForContentHash(path, contentHash);
                if (revisionHash != null)
                {
                    RevInfoKey rkey = new RevInfoKey(path, revisionHash);
                    // The key pairs the path with the commit that introduced the content, not with
                    // csid.
                    return getFileRevision(rkey);
                }
                else
                {
                    Logs.APP_LOG.debug("Could not resolve a revision for content hash: " + contentHash + ", processing path " +
                               path +" at commit hash '" +csid + "'");
                    return null;
                }
            }

            // changeset exists but path does not
            Logs.APP_LOG.debug("The path '" + path + "' does not exist at commit hash '" +csid + "'");
            return null;
        }
    }

    public CommonManifestDAO getCommonManifestDAO()
    {
        return commonManifestDAO;
    }

    @Override
    public GitChangeSetDAO getChangeSetDAO() { return csDAO; }

    @Override
    public GitContext getContext() { return context; }

    @Override
    public Manifest<GitRevInfo> getManifest(String csid) throws DbException
    {
        // Builds the manifest for csid with the git-client manifest DAO, not the stored common
        // manifests.
        return manifestDAO.load(csid);
    }

    /**
     * Try to get the file revision with the given content hash that matches the current csid, otherwise
     * search the ancestry of csid for it.
     *
     * @param csid the changeset id
     * @return the matching file revision, or null if none is found
     *
     * @throws DbException on error
     */
    public GitRevInfo getFileRevisionAtManifest(final Path path, final String contentHash, final String csid, boolean allowGitContentHashResolvingHeuristic)
        throws DbException
    {
        Timer timer = new Timer("Getting file revisions for content hash " + contentHash + " at path " + path);
        try
        {
            final List<GitRevInfo> candidateRevInfos = getFileRevisionsForContentHash(contentHash, path);
            if (candidateRevInfos.isEmpty())
            {
                Logs.APP_LOG.debug("No file revisions found for content hash: " + contentHash);
                return null;
            }

            if (candidateRevInfos.size() == 1)
            {
                return candidateRevInfos.get(0);
            }

            if (allowGitContentHashResolvingHeuristic && AppConfig.Hacks.ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC)
            {
                // Takes the last entry in whatever order the DAO returned, without comparing
                // changesets.
                return candidateRevInfos.get(candidateRevInfos.size() - 1);
            }

            // If csid is provided, we search for a revinfo matching it:
            if (csid != null)
            for (final GitRevInfo candidate : candidateRevInfos)
                if (csid.equals(candidate.getRevision()))
                    return candidate;

            // The candidate list is built only when debug logging is on, since the string work is
            // wasted otherwise.
            if (Logs.APP_LOG.isDebugEnabled())
            {
                StringBuilder hashMatches = new StringBuilder()
                    .append(candidateRevInfos.size())
                    .append(" (");
                for (final GitRevInfo candidate : candidateRevInfos)
                    hashMatches.append(candidate.getRevision()).append(" ");
                hashMatches.append(")");
                String message = "getFileRevisionAtManifest: path " + path + ", csid " + csid + ", content hash " + contentHash + ": candidates " + hashMatches;
                Logs.APP_LOG.debug(message);
            }

            // ...otherwise we search the changeset ancestry to find one result

            if (csid == null)
            {
                Logs.APP_LOG.debug("getFileRevisionAtManifest: null csid looking up " + path + ", " + contentHash);
                return null;
            }

            // A null result here means csid's ancestry never reached a revision of this path with
            // this content; it is logged as a warning and still returned.
            final GitRevInfo result = searchAncestryForParentRevInfoWithContentHash(path, contentHash, csid);
            if (result == null)
            {
                // If we've really had content of given hash in file 'path' as of csid, then we should've hit it while
                // traversing the revision's ancestors.
                // If we haven't, that is an inconsistent state
                StringBuilder errorMessage = new StringBuilder("Inconsistent state while finding the revision for file at path ")
                    .append(path)
                    .append(" at changeset ")
                    .append(csid)
                    .append(". No revision returned by git.")
                    .append("Content hash was: ")
                    .append(contentHash);
                Logs.APP_LOG.warn(errorMessage);
            }
            return result;
        }
        finally
        {
            // Runs whether the method returns or throws, so timings cover failed lookups too.
            timer.end();
        }
    }

    /**
     * Walks csid's ancestors, starting from whatever csDAO's iterator yields first. At the first
     * changeset on each ancestry line that touched the path, that line is pruned, so only the
     * nearest revision per line is checked against the content hash. Returns the first match,
     * loaded lazily, or null.
     */
    private GitRevInfo searchAncestryForParentRevInfoWithContentHash(Path path, String contentHash, String csid)
            throws DbException
    {
        Timer timer = new Timer("searching changeset ancestry of " + csid + " for " + path + " and contenthash " + contentHash);
        // Maps changeset id to revision id for every revision of this path, so each ancestor needs
        // only a map lookup.
        Map<String, Integer> revisions = fileRevDAO.getPathRevisions(path);
        int count = 0;
        try
        {
            GraphIterator<String> it = csDAO.iterateAncestors(csid);
            while (it.hasNext())
            {
                count++;
                String csId = it.next();
                Integer revid = revisions.get(csId);
                if (revid != null)
                {
                    /* Found an ancestor changeset touching this file; don't search past it
                     on this line of ancestry */
                    it.prune();
                    // The ancestor's branch is already pruned, so a non-matching revision stops
                    // the search on that line, but other lines continue.
                    if (contentHash.equals(fileRevDAO.getDestHash(revid)))
                        return fileRevDAO.loadLazy(revid);
                }
            }

            return null;
        }
        finally
        {
            // Reports the number of changesets visited, including on exceptions, which shows the
            // cost of deep ancestry walks.
            timer.end("traversed " + count + " changesets.");
        }
    }

    private List<GitRevInfo> getFileRevisionsForContentHash(String contentHash, Path path)
    {
        return fileRevDAO.getFileRevisionsForContentHash(contentHash, path);
    }

    /**
     * Returns the blob hash of path in commitHash's tree using git ls-tree, or null if no entry
     * matches. A null commit hash throws NullPointerException through the precondition before any
     * command runs.
     */
    private String getContentHashForPathAtRevision(Path path, String commitHash) throws DbException
    {
        Preconditions.checkNotNull(commitHash, "Cannot lookup content hash for a null commit hash");
        final GitCommandBuilder command = new GitCommandBuilder("ls-tree");
        command.append(commitHash);
        command.append(context.getServerPath(path));
        try
        {
            final GitListTreeOutputHandler handler =
                new GitListTreeOutputHandler(getEncoding(), command.toString());
            context.executeCommand(command, handler);

            for (GitTreeNode node : handler.getTreeNodes())
            {
                // Only an entry whose name exactly equals the local path counts; other entries
                // that ls-tree returns are skipped.
                if (node.getName().equals(path.getPath()))
                {
                    return node.getNodeHash();
                }
            }
        }
        catch (DvcsProcessException ex)
        {
            // Process failures surface as DbException, so callers handle one exception type.
            throw new DbException(ex);
        }

        return null;
    }
}
