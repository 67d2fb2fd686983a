package com.evbevex.fisheye.svn.db;

import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;
import com.google.common.base.Predicate;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The file revisions of an SVN repository cache: CommonRevInfoDAO's revisions (revision = SVN revision
 * number) with an index of their logical paths.
 */
public class SvnRevInfoDAO implements FileRevisionDAO<SvnRevInfo> {
    private final InfinityDbHandle dbh;
    private final SvnStringTables stringTables;
    private final SvnLogicalPathMatcher pathMatcher;
    private final CommonRevInfoDAO common;

    public SvnRevInfoDAO(InfinityDbHandle dbh, SvnStringTables stringTables, SvnLogicalPathMatcher pathMatcher,
                         String repositoryName, LicenseEnforcer licenseEnforcer) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.pathMatcher = pathMatcher;
        this.common = new CommonRevInfoDAO(dbh, stringTables, true, true, licenseEnforcer);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return common;
    }

    /** Stores a new file revision, with its logical path; returns its revid. */
    public int insert(SvnRevInfo revision) throws LicensePolicyException {
        // The common revision is stored first so its revid exists for the index entries below; a
        // file with no logical path gets only this.
        int revid = common.insertNew(revision, null, false, true);
        Path logical = pathMatcher.getLogicalPath(revision.getPath());
        if (logical != null) {
            try {
                ac db = dbh.get();
                // add gives the id under which getLogicalPathRevisions later looks the path up
                // with find.
                long id = stringTables.logicalPathDB.add(logical.getPath());
                // One entry per file revision, in E_LOGICALPATH_TO_REVID's layout: logical path
                // id, revision number, revid.
                db.b(y.a().a(SvnSchema.E_LOGICALPATH_TO_REVID).b(id).b(Long.parseLong(revision.getRevision())).b(revid));
                // Every directory above the logical path, root included, gets an entry, so a
                // directory lookup finds revisions at any depth below it: /a/b/c.txt is indexed
                // under /a/b, /a and /.
                for (Path dir = logical; !dir.isRoot(); ) {
                    dir = dir.getParent();
                    long dirId = stringTables.logicalPathDB.add(dir.getPath());
                    db.b(y.a().a(SvnSchema.I_LOGICALPARENTPATHS_TO_REVID).b(dirId).b(revid));
                }
            } catch (IOException e) {
                // IO failures surface as the unchecked DbException.
                throw new DbException(e);
            }
        }
        return revid;
    }

    @Override
    public SvnRevInfo loadLazy(int revid) {
        return load(revid);
    }

    /** The revision, or null when there is none of that revid. */
    public SvnRevInfo load(int revid) {
        // -1 is the revid lookups such as getRevId return for none, so it is answered without a
        // read.
        if (revid == -1) {
            return null;
        }
        SvnRevInfo revision = new SvnRevInfo();
        common.load(revid, revision);
        // A revid still -1 after loading means nothing is stored under it.
        if (revision.getRevID() == -1) {
            return null;
        }
        revision.setLogicalPath(pathMatcher.getLogicalPath(revision.getPath()));
        // The changeset id is the revision number itself, matching one changeset per SVN revision.
        revision.setChangeSetId(revision.getRevision());
        return revision;
    }

    /** The revid of the path at a revision (exactly), or of its latest revision when csid is -1; -1 if none. */
    public int getRevId(Path path, long csid) {
        // -1 asks for the newest revision at which the path changed, deletions included.
        if (csid == -1) {
            csid = getLatestPathChange(path);
            if (csid == -1) {
                return -1;
            }
        }
        return common.getRevId(path, Long.toString(csid));
    }

    /** The revision numbers at which the path changed, with the revids. */
    public Map<Long, Integer> getPathRevisions(Path path) {
        Map<Long, Integer> result = new TreeMap<Long, Integer>();
        for (Map.Entry<String, Integer> e : common.getPathRevisions(path).entrySet()) {
            result.put(Long.parseLong(e.getKey()), e.getValue());
        }
        return result;
    }

    /** The last revision number at which the path changed, or -1. */
    public long getLatestPathChange(Path path) {
        // With Long.MAX_VALUE every revision counts, and deletions are not skipped, so a path last
        // deleted returns the deletion's revision.
        return getLatestPathChangeUpto(path, Long.MAX_VALUE, false);
    }

    /** The last revision number up to rev at which the path changed (a deletion skipped if asked), or -1. */
    public long getLatestPathChangeUpto(Path path, long rev, boolean skipDeleted) {
        long latest = -1;
        for (Map.Entry<Long, Integer> e : getPathRevisions(path).entrySet()) {
            // E.g. changes at 4, 7 (a deletion) and 12 with rev 10 give 7, or 4 when skipDeleted
            // is set.
            if (e.getKey() <= rev && !(skipDeleted && common.isDeleted(e.getValue()))) {
                latest = Math.max(latest, e.getKey());
            }
        }
        return latest;
    }

    /** The revisions of a logical path: revision number to revids. */
    public TreeMultimap<Long, Integer> getLogicalPathRevisions(Path logicalPath) {
        TreeMultimap<Long, Integer> result = TreeMultimap.create();
        long id = stringTables.logicalPathDB.find(logicalPath.getPath());
        // An id of -1 means the path was never indexed; the result is then empty.
        if (id == -1) {
            return result;
        }
        try {
            y cu = y.a().a(SvnSchema.E_LOGICALPATH_TO_REVID).b(id);
            int pl = cu.e();
            while (dbh.get().a(cu, pl)) {
                // Several revids can share a revision number, hence the multimap.
                result.put(cu.v(pl), (int) cu.v(pl + 1));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    public Set<Integer> getRevidsForLogicalPath(Path logicalPath) {
        return new HashSet<Integer>(getLogicalPathRevisions(logicalPath).values());
    }

    public long getLatestLogicalPathChange(Path logicalPath) {
        return getLatestLogicalPathChangeUpto(logicalPath, Long.MAX_VALUE);
    }

    public long getLatestLogicalPathChangeUpto(Path logicalPath, long rev) {
        // floor gives the greatest revision at or below rev: entries at 3, 8 and 15 with rev 10
        // give 8.
        Long latest = getLogicalPathRevisions(logicalPath).keySet().floor(rev);
        return latest == null ? -1 : latest;
    }

    /** A revid of the logical path at the revision, or -1. */
    public int getLogicalPathRevid(Path logicalPath, long csid) {
        Set<Integer> revids = getLogicalPathRevisions(logicalPath).get(csid);
        // The multimap keeps each revision's revids sorted, so the smallest one is returned.
        return revids.isEmpty() ? -1 : revids.iterator().next();
    }

    /** The newest revision of the logical path that has the tag (up to a revision number, unless -1), or -1. */
    public int getTaggedPathRevid(Path logicalPath, String tag, int csidLimit) {
        int found = -1;
        if (logicalPath == null) {
            return -1;
        }
        // Entries come in ascending revision order, so the last match kept is the newest; each
        // candidate is loaded in full to read its tags.
        for (Map.Entry<Long, Integer> e : getLogicalPathRevisions(logicalPath).entries()) {
            if ((csidLimit == -1 || e.getKey() <= csidLimit) && load(e.getValue()).getTags().contains(tag)) {
                found = e.getValue();
            }
        }
        return found;
    }

    /** The revids of the tagged revisions of the given file type directly below a logical directory. */
    public IntList getTaggedDirEntries(Path logicalDir, int fileType, String tag, int csidLimit) {
        IntList result = new IntArrayList();
        // A null directory is treated like one never indexed: nothing is returned.
        long dirId = logicalDir == null ? -1 : stringTables.logicalPathDB.find(logicalDir.getPath());
        if (dirId == -1) {
            return result;
        }
        try {
            // This index holds revisions at any depth below the directory, so each one is loaded
            // and kept only if it lies directly below it, has the file type and tag, and is within
            // csidLimit unless that is -1.
            y cu = y.a().a(SvnSchema.I_LOGICALPARENTPATHS_TO_REVID).b(dirId);
            int pl = cu.e();
            while (dbh.get().a(cu, pl)) {
                int revid = (int) cu.v(pl);
                SvnRevInfo revision = load(revid);
                if (revision != null && revision.getFileType() == fileType && revision.getTags().contains(tag)
                        && logicalDir.equals(revision.getLogicalPath().getParent())
                        && (csidLimit == -1 || Long.parseLong(revision.getRevision()) <= csidLimit)) {
                    result.add(revid);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    public int getFileType(int revid) {
        return common.getFileType(revid);
    }

    public boolean isDeleted(int revid) {
        return common.isDeleted(revid);
    }

    public RevInfoKey getKey(int revid) {
        return common.getKey(revid);
    }

    public Path getPath(int pathId) {
        return common.getPath(pathId);
    }

    /** The revision number of a revid. */
    public String getRevision(int revid) {
        RevInfoKey key = common.getKey(revid);
        // Null when no key is stored for the revid.
        return key == null ? null : key.getRev();
    }

    public String getBranch(Integer revid) {
        return common.getBranchOf(revid);
    }

    /** The path ids of the revisions. */
    public SortedIntSet getPhysicalPaths(SortedIntSet revids) {
        SortedIntSet pathIds = new SegmentedIntSet();
        // The walk ends when nextSetBit returns a negative value.
        for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
            RevInfoKey key = common.getKey(revid);
            if (key != null) {
                // Revids with no stored key are skipped; the path id is narrowed to int to fit the
                // int set.
                pathIds.set((int) common.getPathId(key.getPath()));
            }
        }
        return pathIds;
    }

    /** An SVN property of a revision; the scanner stores none, so none is known. */
    public String getSvnProperty(int revid, String name) {
        return null;
    }

    @Override
    public FileRevision getDiffRevision(FileRevision revision) {
        RevInfoKey predecessor = revision.getPredecessor();
        // A revision with no predecessor has nothing to diff against.
        return predecessor == null ? null : load(common.getRevId(predecessor));
    }

    @Override
    public RevInfoKey searchAncestors(RevInfoKey key, Predicate<RevInfoKey> predicate, boolean predecessorFirst) {
        return common.searchAncestors(key, predicate, predecessorFirst);
    }
}
