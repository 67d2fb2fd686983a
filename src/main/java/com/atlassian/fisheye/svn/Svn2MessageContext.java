package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;

/**
 * One SVN revision being stored: its log message and the file revisions made of it so far.
 */
public class Svn2MessageContext {
    private final Svn2RepositoryEngine engine;
    private final DiffTextCache diffTextCache;
    private final SvnLogMessage message;
    /**
     * File revisions stored for this revision, keyed by path. A later insert for the same path
     * replaces the earlier entry.
     */
    private final Map<Path, SvnRevInfo> changes = new HashMap<Path, SvnRevInfo>();
    /**
     * tree reads through this, so callers set it inside their write task before calling it.
     */
    private ac db;

    public Svn2MessageContext(Svn2RepositoryEngine engine, DiffTextCache diffTextCache, SvnLogMessage message) {
        this.engine = engine;
        this.diffTextCache = diffTextCache;
        this.message = message;
    }

    public void setDb(ac db) {
        this.db = db;
    }

    public DiffTextCache getDiffTextCache() {
        return diffTextCache;
    }

    public SvnRepositoryInfo getRepositoryInfo() {
        return engine.getRepositoryInfo();
    }

    public long getRevision() {
        return message.getRevisionNumber();
    }

    public String getAuthor() {
        return message.getAuthor();
    }

    public Date getDate() {
        return message.getDate();
    }

    public String getCommitMessage() {
        return message.getMessage();
    }

    public Map<String, String> getRevProps() {
        return message.getRevProps();
    }

    /** The repository's path of a changed path. */
    public Path getLocalPath(SvnChangePath changePath) {
        return getRepositoryInfo().getLocalPath(changePath.getPath(), getRevision());
    }

    /** Whether a directory above the path was added (or replaced) in this revision. */
    public boolean isPartOfAdd(SvnChangePath changePath) {
        // Only strict ancestors that were added or replaced count; the path's own action does not.
        // The scanner uses this to treat changes below a new directory as plain additions.
        Path path = new Path(changePath.getPath());
        for (SvnChangePath other : message.getChangePaths()) {
            Path otherPath = new Path(other.getPath());
            if (!otherPath.equals(path) && otherPath.isAncestor(path)
                    && (other.getAction() == ChangePath.Action.add || other.getAction() == ChangePath.Action.replace)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a copy source was deleted in this revision (the copy is a move). */
    public boolean isPathMoved(String copySrcPath) {
        // Compares raw SVN paths with the deletions of this same revision. A copy whose source is
        // deleted in the revision counts as a move.
        for (SvnChangePath other : message.getChangePaths()) {
            if (other.getPath().equals(copySrcPath) && other.getAction() == ChangePath.Action.delete) {
                return true;
            }
        }
        return false;
    }

    /** A new file revision of the path at this revision, with the revision's author, date and comment. */
    public SvnRevInfo createFileRevision(Path path) {
        SvnLogicalPathMatcher matcher = getRepositoryInfo().getPathMatcher();
        SvnRevInfo revision = new SvnRevInfo();
        revision.setPath(path);
        revision.setSVNRevision(getRevision());
        revision.setChangeSetId(Long.toString(getRevision()));
        revision.setAuthor(getAuthor());
        revision.setDate(getDate().getTime());
        revision.setComment(getCommitMessage());
        revision.addBranch(matcher.getEffectiveBranch(path));
        revision.setTrunkLike(matcher.getTrunk(path) != null);
        revision.setLogicalPath(matcher.getLogicalPath(path));
        return revision;
    }

    /**
     * The DAO assigns the revid before the revision enters the change map. Creating a tag root by
     * copy tags the whole source tree: a copy of /trunk@40 to a tag root tags every live revision
     * under /trunk as of revision 40.
     */
    public void insertFileRevision(SvnRevInfo revision) throws LicensePolicyException {
        SvnRevInfoDAO dao = engine.getCache().getFileRevisionDAO();
        revision.setRevID(dao.insert(revision));
        changes.put(revision.getPath(), revision);
        SvnLogicalPathMatcher matcher = getRepositoryInfo().getPathMatcher();
        if (revision.getPath().equals(matcher.getTagRoot(revision.getPath())) && revision.getCopySourcePath() != null) {
            tag(revision.getCopySourcePath(), revision.getCopySourceRevision(), matcher.getTag(revision.getPath()));
        }
    }

    /** Tags the revisions of a tree as they were at a revision (the source of a tag's copy). */
    private void tag(Path dir, long revision, String tag) {
        for (int revid : tree(dir, revision).values()) {
            engine.getCache().getFileRevisionDAO().getCommonRevInfoDAO().addTagData(revid, tag);
        }
    }

    /** The live revisions of a tree (the directory's own included) as it was at a revision, by path. */
    public Map<Path, Integer> tree(Path dir, long revision) {
        // Needs db to be set. For each path, the revid with the highest revision not above the
        // given one wins. Deleted ones are dropped only afterwards, so a deletion hides older
        // revisions. For example, if /a changed at 10 and was deleted at 20, it is absent at 25,
        // while at 15 it maps to the revid of 10.
        Svn2Cache cache = engine.getCache();
        SvnRevInfoDAO dao = cache.getFileRevisionDAO();
        ac revids = CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, true)
                .asItemSpace(new Query3Params(db, cache.getStringTables()));
        Map<Path, Integer> latest = new HashMap<Path, Integer>();
        Map<Path, Long> latestRevision = new HashMap<Path, Long>();
        try {
            y cu = y.a();
            while (revids.d(cu)) {
                int revid = (int) cu.v(0);
                RevInfoKey key = dao.getKey(revid);
                long rev = Long.parseLong(key.getRev());
                if (rev <= revision && rev > latestRevision.getOrDefault(key.getPath(), -1L)) {
                    latest.put(key.getPath(), revid);
                    latestRevision.put(key.getPath(), rev);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        latest.values().removeIf(dao::isDeleted);
        return latest;
    }

    /** Whether the revision changes the path itself. */
    public boolean isChanged(Path path) {
        // Compares the mapped local paths of this revision's change paths, not the raw SVN paths.
        for (SvnChangePath changePath : message.getChangePaths()) {
            if (getLocalPath(changePath).equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The file revision of the path made in this revision, or null. */
    public SvnRevInfo getMostSpecificChange(Path path) {
        return changes.get(path);
    }

    public int getFileTypeFromNodeKind(NodeKind nodeKind) {
        // 1 is a file, 2 a directory, and -1 any other node kind.
        return nodeKind == NodeKind.file ? 1 : nodeKind == NodeKind.dir ? 2 : -1;
    }

    /** The file type the path had before (from the cache), or -1. */
    public int getFileType(Path path) {
        // A change made earlier in this revision wins over the cache. Otherwise the cached latest
        // revision of the path is used, and -1 means the path is unknown.
        SvnRevInfo change = changes.get(path);
        if (change != null) {
            return change.getFileType();
        }
        SvnRevInfoDAO dao = engine.getCache().getFileRevisionDAO();
        int revid = dao.getRevId(path, -1);
        return revid == -1 ? -1 : dao.getFileType(revid);
    }
}
