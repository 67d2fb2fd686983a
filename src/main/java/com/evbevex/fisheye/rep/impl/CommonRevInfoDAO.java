/*
 * Stores and reads revision records keyed by an integer revid, together with index entries that
 * map paths, file names, authors, dates, comments, changesets, tags, branch heads and ancestor
 * links back to revids. insertNew is the main write path: it checks the committer limit, allocates
 * the next revid, works out the ancestor link and predecessor, writes attributes and indexes,
 * registers parent-directory and suffix paths, records branch membership and heads, and can store
 * diff hunks. load does the reverse, filling a CommonFileRevision from the record and its related
 * entries. Most methods get the database from dbh.get() and turn IOException into DbException.
 * Strings go through the shared string tables, and path ids are lowercased first when
 * caseSensitive is false.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dag.GraphUtils;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.SimpleIndex;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.OrQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.NaturalComparator;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.RevisionDateRange;
import com.evbevex.fisheye.util.SortedList;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.J;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.ag;
import com.evbevex.obfuscate.idb.p;
import com.evbevex.obfuscate.idb.y;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class CommonRevInfoDAO {
    /**
     * Every method asks dbh.get() for the database at the point of use; no handle is kept in a
     * field.
     */
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    /**
     * When true, insertNew uses the ancestor link and predecessor that come with the revision
     * input instead of deriving them, and updateRevBranchAttributes applies its SVN-only rules for
     * branch points and adds.
     */
    private final boolean svnMode;
    /**
     * Read by getPathId and addPathId. When false, paths are lowercased with Locale.US before the
     * string table is used, so "Src/A.java" and "src/a.java" resolve to the same id.
     */
    private final boolean caseSensitive;
    /**
     * Used only at the start of insertNew, before anything is allocated or written.
     */
    private final LicenseEnforcer licenseEnforcer;

    /**
     * Used in place of a null or empty author in insertAuthor and updateAuthorField, so the author
     * index never gets an empty name.
     */
    public static final String DEFAULT_AUTHOR = "no_author";
    public static final String DEFAULT_COMMENT = "no_comment";
    public static final String IMPORT_COMMENT = "Created by FishEye for initial repository import";
    /**
     * setHunks writes at most this many hunks per row; for example, 120 hunks are stored as rows
     * of 50, 50 and 20.
     */
    private static final int HUNK_BATCHSIZE = 50;

    public CommonRevInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean svnMode, boolean caseSensitive, LicenseEnforcer licenseEnforcer) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.svnMode = svnMode;
        this.caseSensitive = caseSensitive;
        this.licenseEnforcer = licenseEnforcer;
    }

    public CommonStringTables getStringTables() {
        return stringTables;
    }

    /**
     * Goes through getRevId, so a path that has no id in the path table also gives false.
     */
    public boolean exists(RevInfoKey rk) throws DbException {
        return getRevId(rk) != -1;
    }

    /**
     * Checks the revision record itself, not the revkey index that the RevInfoKey overload uses.
     */
    public boolean exists(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            return eav.exists();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }    
    
    public int getRevId(RevInfoKey revInfoKey) throws DbException {
        return getRevId(revInfoKey.getPath(), revInfoKey.getRev());
    }

    /**
     * Returns -1 without reading the revkey index when the path has no id. The path is normalized
     * according to caseSensitive before the lookup.
     */
    public int getRevId(Path path, String revision) throws DbException {
        long pathid = getPathId(path);
        if (pathid == -1) return -1;
        return getRevId(pathid, revision);
    }

    /**
     * Looks in E_REVKEY_TO_REVID under the key (path id, revision). The revid is the value stored
     * after that key, and -1 means no entry was found.
     */
    public int getRevId(long pathid, String revision) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();
            cu.a(CommonSchema.E_REVKEY_TO_REVID);
            cu.b(pathid).b(revision);// CUSTOMKEY path. rev beginning
            int pl = cu.e();
            if (!db.a(cu, pl)) {
                return -1;
            }
            return (int) cu.v(pl);
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RuntimeException e) {
            Logs.APP_LOG.debug("Failed to get revId: " + pathid + "(" + stringTables.pathDB.get(pathid) + ") @ " + revision);
            throw e;
        }
    }

    /**
     * Keeps only the revids that have an entry in E_HEAD_IN_ANY_BRANCH_REVIDS. updateBranchHead
     * adds that entry, and deleteBranchHeadInfo removes it once the revision heads no branch. An
     * empty input gives an empty set without any lookup.
     */
    public Set<Integer> filterHeadRevisions(Set<Integer> revIds) throws DbException {
        Set<Integer> headRevIds = new IntArraySet();
        try {
            ac db = dbh.get();
            y cu = y.a().a(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS);
            int pl = cu.e();
            for (Integer revId : revIds) {
                cu.b(revId);
                if (db.a_(cu)){
                    headRevIds.add(revId);
                }
                cu.d(pl);
            }
        } catch (IOException e){
            throw new DbException("Error while filtering " + revIds + " for head revisions", e);
        }
        return headRevIds;
    }


    /**
     * Fills ri from the record of revid. If no record exists it returns without touching ri, so
     * callers must check getRevID or exists themselves. The path, revision and branch are set
     * before fillAncestors, because getAncestorOnBranch compares each ancestor's branch with
     * ri.getBranch(). Line data, head-of-branch names, tags, branch points, review ids, hunks and
     * temporary diff file names follow.
     */
    public void load(int revid, CommonFileRevision ri) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                return;
            }
            ri.setRevID(revid);


            y revkey = y.a(); // CUSTOMKEY assume same format as other code here
            // A record without a revkey is treated as corrupt and raises DbException, whereas
            // getKey returns null in the same case.
            if (!eav.getValue(CommonSchema.RevInfo.A_REVKEY, revkey)) {
                throw new DbException("Unable to load key for revid " + revid);
            }
            // The revkey holds the path id first and the revision string second, the order in
            // which insertNew builds it.
            long pathid = revkey.v(0);
            String revision = revkey.m(revkey.w(0));
            ri.setRevision(revision);
            // A_PATHID, when present, replaces the revkey's path id. insertNew stores there the id
            // of the path string as given, while the revkey uses the id from addPathId, which is
            // lowercased when caseSensitive is false. So the loaded path keeps its original case.
            pathid = eav.getLong(CommonSchema.RevInfo.A_PATHID, pathid);
            ri.setPath(new Path(stringTables.pathDB.get(pathid)));
            ri.setAuthor(eav.getString(CommonSchema.RevInfo.A_AUTHOR, null));
            ri.setDate(eav.getLong(CommonSchema.RevInfo.A_DATE, 0));
            // When no comment id is stored, id 0 is looked up in commentDB.
            ri.setComment(getStringFromTable(eav, CommonSchema.RevInfo.A_COMMENT_ID, stringTables.commentDB));
            // The stored branch is passed to addBranch as is, including null for a revision stored
            // without a branch.
            ri.addBranch(eav.getString(CommonSchema.RevInfo.A_BRANCH, null));
            ri.setBinary(eav.getBoolean(CommonSchema.RevInfo.A_ISBINARY, false));
            ri.setOversize(eav.getBoolean(CommonSchema.RevInfo.A_IS_OVERSIZE, false));
            ri.setAdded(eav.getBoolean(CommonSchema.RevInfo.A_ISADDED, false));
            ri.setDead(eav.getBoolean(CommonSchema.RevInfo.A_ISDELETED, false));
            ri.setCopy(eav.getBoolean(CommonSchema.RevInfo.A_ISCOPIED, false));
            ri.setMove(eav.getBoolean(CommonSchema.RevInfo.A_ISMOVED, false));
            ri.setModify(eav.getBoolean(CommonSchema.RevInfo.A_ISMODIFY, false));
            ri.setTrunkLike(eav.getBoolean(CommonSchema.RevInfo.A_ISTRUNKLIKE, false));
            // Defaults to 1, the value isFile tests for; isDir tests for 2.
            ri.setFileType(eav.getInt(CommonSchema.RevInfo.A_FILETYPE, 1));

            fillAncestors(ri);
            fillPredecessor(ri);
            fillDescendents(ri);

            y cu = y.a();
            try {
                // The line data is null when A_LINEDATA is missing, and then the three line counts
                // on ri are left unset.
                LineData lineData = getLineData(eav, cu);
                if (lineData != null) {
                    ri.setLineCount(lineData.getLineCount());
                    ri.setLinesAdded(lineData.getLinesAdded());
                    ri.setLinesRemoved(lineData.getLinesRemoved());
                }

                // Lists every branch in which this revid is currently a head. These rows are keyed
                // by revid and store the branch id, which branchDB turns back into a name;
                // updateBranchHead writes them.
                cu = cu.f()
                        .a(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES)
                        .b((long) revid);

                ac db = dbh.get();
                int len = cu.e();
                while (db.a(cu, len)) {
                    ri.addHeadOnBranch(stringTables.branchDB.get(cu.v(len)));
                }
            } finally {
                y.c(cu);
            }


            // A missing state reads as LineCountState.FULL (see getLineCountState).
            ri.setLineCountState(getLineCountState(eav));

            ri.setTags(eav.getStrings(stringTables.tagDB, CommonSchema.RevInfo.A_TAGS));
            ri.setBranchPoints(eav.getStrings(CommonSchema.RevInfo.A_BRANCH_POINTS));            
            ri.setReviewIds(eav.getInts(CommonSchema.RevInfo.A_REVIEWIDS));
            ri.setHunks(getHunks(revid));

            // getFilename gives null when the attribute is missing, so both temporary diff files
            // may be null.
            ri.setTmpDiffAddedFile(getFilename(eav, CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE));
            ri.setTmpDiffRemovedFile(getFilename(eav, CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE));
        } catch (IOException e) {
            throw new DbException(e);
        }

    }

    /**
     * Returns null when the attribute is missing, otherwise a File built from the stored string
     * without checking that it exists.
     */
    private File getFilename(EavEntityCu eav, p attribute) throws IOException {
        String filename = eav.getString(attribute, null);
        return filename == null ? null : new File(filename);
    }

    /**
     * Collects the branch point names stored on the record under A_BRANCH_POINTS, in the order the
     * loop reads them. The list is empty when there are none or when the record does not exist.
     */
    public List<String> getBranchPoints(int revid) throws DbException {
        List<String> result = new ArrayList<String>();

        y cu = y.a((Object) CommonSchema.RevInfo.ENTITY)
        .b((long) revid)
        .a(CommonSchema.RevInfo.A_BRANCH_POINTS);
        int pl = cu.e();

        try {
            ac db = dbh.get();

            while (db.a(cu, pl)) {
                result.add(cu.m(pl));
            }

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.b(); // loop above does leave extra tuples
        }

        return result;
    }

    /**
     * Searches through all the changeset revids for one of them which matches
     * the given predicate.
     * @param csid the changeset id
     * @return revision id of the first revision in the changeset which matches,
     *         or, if no match is found, -1
     */
    public int searchChangeSetRevids(String csid, Predicate<Integer> matchPredicate) throws DbException {
        // A null csid matches nothing and returns -1 without touching the database.
        if (csid != null) {
            y cu = y.a().b(csid);
            y val = y.a();

            ac db = dbh.get();
            try {
                int revid;
                // Walks the I_CSID index entries for csid, where the revid is the first value of
                // each entry. The walk stops at the first revid the predicate accepts. A predicate
                // that always returns false therefore visits every revid of the changeset;
                // getChangeSetRevids and getReviewsForChangeset rely on this.
                while (CommonSchema.RevInfoIndexes.I_CSID.nextInIndex(db, cu, val)) {
                    revid = (int) val.v(0);
                    if (matchPredicate.apply(revid)) {
                        return revid;
                    }
                }
            } catch (IOException e) {
                throw new DbException(e);
            } finally {
                cu.b();
                val.b();
            }
        }

        return -1;
    }

    /**
     * Uses a predicate that records each revid and then rejects it, which forces a full walk. A
     * null csid gives an empty list.
     */
    public IntList getChangeSetRevids(String csid) throws DbException {

        final IntList result = new IntArrayList();

        searchChangeSetRevids(csid, new Predicate<Integer>() {
            public boolean apply(Integer revid) {
                result.add(revid);
                return false;
            } // always fail, collect all
        });

        return result;
    }

    /**
     * getPredecessorOf already maps a missing entry, and a self-reference, to null. The -1 check
     * also skips a stored -1, which getRevId returns for an unknown key. If getKey cannot resolve
     * the id, the predecessor is set to null.
     */
    private void fillPredecessor(CommonFileRevision ri) throws IOException, DbException {
        Integer predecessor = getPredecessorOf(ri.getRevID());
        if (predecessor != null && predecessor != -1) {
            ri.setPredecessor(getKey(predecessor));
        }
    }

    /**
     * Reads the record's A_ANCESTOR_LINK and returns early, leaving the ancestor fields unset,
     * when there is none. Each ancestor revid is resolved with getKey. One that cannot be resolved
     * is logged and left out instead of failing the whole load.
     */
    private void fillAncestors(CommonFileRevision ri) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();

            cu.a(CommonSchema.RevInfo.ENTITY)
                    .b((long) ri.getRevID());
            cu.a(CommonSchema.RevInfo.A_ANCESTOR_LINK);
            int pl = cu.e();

            if (!db.a(cu, pl)) {
                return;
            }

            AncestorLink link = AncestorLink.fromCu(db, cu, pl);

            ri.setAncestorLink(link);

            // The result is the first ancestor whose stored branch equals ri's branch. It is -1
            // when ri has no branch or no ancestor matches, and then ancestorOnBranch stays null.
            int ancestorOnBranchId = getAncestorOnBranch(link, ri.getBranch());
            RevInfoKey ancestorOnBranch = null;
            List<RevInfoKey> ancestors = new ArrayList<RevInfoKey>();
            for (int arevid : link.getRevids()) {
                RevInfoKey ancestorKey = getKey(arevid);
                if (ancestorKey != null) {
                    ancestors.add(ancestorKey);
                    if (ancestorOnBranchId == arevid) {
                        ancestorOnBranch = ancestorKey;
                    }
                } else {
                    Logs.APP_LOG.warn("Could not find ancestor for " + ri.getRevID() + " ancestor id = " + arevid);
                }
            }
            ri.setAncestors(ancestors);
            ri.setAncestorOnBranch(ancestorOnBranch);

            /*
            if ancestorOnBranch is null then this is the first revision on this branch.
            we would also expect to see a branchpoint entry for its branch
            */
            RevInfoKey srcAncestor = ancestorOnBranch;
            // Copy and move sources fall back to the first resolved ancestor when none is on the
            // revision's branch. For example, ancestors [A on b1, B on b2] for a revision on b3
            // make A the source.
            if (srcAncestor == null && !ancestors.isEmpty()) {
                srcAncestor = ancestors.get(0);
            }

            if (link.isCopy()) {
                ri.setCopySource(srcAncestor);
            }

            if (link.isMove()) {
                ri.setMoveSource(srcAncestor);
            }

        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Reads the E_ANCESTORLINK_TO_REVID rows keyed by this revid, each holding a link type
     * followed by a descendant revid. COPY rows add copy destinations and MOVE rows set the move
     * destination, so with several MOVE rows the last one read wins. Rows of other types are
     * ignored.
     */
    private void fillDescendents(CommonFileRevision ri) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();

            cu.a(CommonSchema.E_ANCESTORLINK_TO_REVID)
                    .b((long) ri.getRevID());
            int pl = cu.e();

            while (db.a(cu, pl)) {
                // The link type is the first value after the prefix and the descendant revid is
                // the next one.
                AncestorLink.Type linkType = AncestorLink.Type.fromValue((int) cu.v(pl));
                int descendantid = (int) cu.v(cu.w(pl));
                if (AncestorLink.Type.COPY.equals(linkType)) {
                    ri.addCopyDestination(getKey(descendantid));
                } else if (AncestorLink.Type.MOVE.equals(linkType)) {
                    ri.setMoveDest(getKey(descendantid));
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Get RevInfoKey for a revid (reverse of getRevId).
     *
     * @param revid feisheye internal revision id
     * @return the RevInfoKey that corresponds to <code>revid</code>
     */
    public RevInfoKey getKey(int revid) throws DbException {
        try {
            // -1 is the marker getRevId returns for an unknown key. It is logged together with a
            // fresh exception, so the log shows the caller's stack, and it maps to null.
            if (revid == -1) {
                Logs.APP_LOG.warn("Attempt to load key for invalid revision", new Exception());
                return null;
            }
            EavEntityCu eav = makeEav(revid);
            y revkey = y.a();
            // A record with no revkey, including a revid that has no record, gives null instead of
            // an exception.
            if (!eav.getValue(CommonSchema.RevInfo.A_REVKEY, revkey)) {
                return null;
            }
            long pathid = revkey.v(0);
            String revision = revkey.m(revkey.w(0));
            // The same A_PATHID override as in load, so both return the path in its originally
            // stored case.
            pathid = eav.getLong(CommonSchema.RevInfo.A_PATHID, pathid);
            return new RevInfoKey(new Path(stringTables.pathDB.get(pathid)), revision);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Reads the id stored under attribute, with 0 when it is missing, and resolves it through
     * table. This serves any id-valued attribute, not only paths.
     */
    private String getStringFromTable(EavEntityCu eav, p attribute, UniqueStringTable table) throws IOException, DbException {
        long pathid = eav.getLong(attribute, 0);
        return table.get(pathid);
    }

    /**
     * Given a list of ancestors IDs, determine which ancestor revision is the
     * closest relation to the requested branch.
     *
     * @param ancestorLink  the ancestor link
     * @param branch        the requested branch
     * @return revid of the ancestor on the same branch as the revision
     *         If no ancestor can be found for the given branch then -1 is returned.
     */
    public int getAncestorOnBranch(AncestorLink ancestorLink, String branch) throws DbException {
        // A null branch never matches, so the result is -1. Ancestors are tried in link order and
        // the first whose stored branch equals branch wins. Each check reads that ancestor's
        // record through getBranchOf.
        if (branch != null) {
            for (int arevid : ancestorLink.getRevids()) {
                String ancestorBranch = getBranchOf(arevid);
                if (branch.equals(ancestorBranch)) {
                    return arevid;
                }
            }
        }

        return -1;
    }



    /**
     * @param ri         CommonFileRevisionInput
     * @param ancestors  the ancestor link calculated for the new revision.
     * @param storeHunks Calculate and store diffhunks for the diff between the new revision and its predecessor
     * @return revid
     */
    public int insertNew(CommonFileRevisionInput ri, AncestorLink ancestors, boolean storeHunks, boolean storeSuffixPaths) throws DbException, LicensePolicyException {
        // The check runs before a revid is allocated, so a LicensePolicyException leaves the
        // database unchanged.
        licenseEnforcer.validateCommitterLimit(ri.getAuthor(), dbh);
        y cu = y.a();
        y cuAncestor = y.a();


        try {

            ac db = dbh.get();
            // The bare record key is written at once, so the EAV updates below act on an existing
            // record.
            int revid = allocateNewRevID();//generate next available revision id.
            String branch = ri.getBranch();

            /*
                In SVN mode we trust the ancestor link of the revision input, otherwise a direct
                link without an ancestor on the same branch is turned into a branch point.
            */
            AncestorLink ancestorLink;
            if (svnMode) {
                // SVN mode ignores what we've calculated as ancestor, giving priority to value
                // created at the server level
                ancestorLink = ri.getAncestorLink();
            } else {
                ancestorLink = ancestors;
                // Example: a DIRECT link to [10] for branch "b", where revid 10 is on branch "a",
                // has no ancestor on "b". It is rewritten as a BRANCHPOINT with the same revids,
                // and that rewritten link is what gets stored and used below.
                if (ancestorLink != null && ancestorLink.isDirect() && branch != null) {
                    int ancestorOnBranchId = getAncestorOnBranch(ancestorLink, branch);
                    if (ancestorOnBranchId == -1) {
                        // it's a branch point, override the DIRECT
                        ancestorLink = new AncestorLink(AncestorLink.Type.BRANCHPOINT, ancestorLink.getRevids());
                    }
                }

                // apply the calculated ancestor link
                updateAncestorLink(revid, ancestorLink);
            }

            // if this is a branch point then update branchpoint entry for the ancestors
            // FIXME for SVN mode we should have marked the branch points as being so.
            // we can look for this marking next iteration
            if (ancestorLink != null && ancestorLink.isBranchPoint()) {
                // Each ancestor records branch as one of its branch points. addBranchpoints skips
                // a name the ancestor already has. Outside SVN mode it also makes the ancestor the
                // head of the new branch.
                for (int aid : ancestorLink.getRevids()) {
                    AncestorLink aidAncestorLink = getAncestorOf(aid);
                    addBranchpoints(aid, aidAncestorLink, Collections.singleton(branch));
                }
            }

            //
            //  Store the path, parent directory, lower-case file name and comment ids
            //
            long pathid = stringTables.pathDB.add(ri.getPath().getPath());
            long fullpathid = addPathId(ri.getPath());//full path name
            long dirid = addPathId(ri.getPath().getParent());//path to parent dir (including trailing /)
            // The file name is always lowercased here, whatever caseSensitive is set to.
            long lcfilenameid = stringTables.lcfilenameDB.add(ri.getPath().getName().toLowerCase(Locale.US));
            long cmtid = stringTables.commentDB.add(ri.getComment());

            EavEntityCu eav = makeEav(revid);
            y revkey = y.a()
            .b(fullpathid) // CUSTOMKEY path first, then revision
            .b(ri.getRevision());
            // The value has the layout (path id, revision), the same one getRevId and
            // getPathRevisions read from E_REVKEY_TO_REVID.
            eav.updateValueIndex(CommonSchema.RevInfoIndexes.I_REVKEY, revkey);

            cu.f()
            .a(CommonSchema.E_PATH_ID_TO_REVID)
            .b(fullpathid)
            .b((long) revid);
            // This row is written before findBestPredecessor runs, so the new revid is among that
            // method's candidates. That is why it skips revid explicitly.
            db.b(cu);

            cu.f()
            .a(CommonSchema.E_LCFILENAMEID_TO_REVID)
            .b(lcfilenameid)
            .b((long) revid);
            db.b(cu);

            // Outside SVN mode, a DIRECT link takes its ancestor on the same branch. After the
            // rewrite above, a DIRECT link only lacks one when branch is null, and then
            // predecessor stays null. Any other link, or none, falls back to findBestPredecessor.
            // The chosen predecessor gets A_SUCCESSOR set to this revid, so later inserts no
            // longer pick it.
            Integer predecessor = null;
            if (!svnMode){
                if (ancestorLink != null && ancestorLink.isDirect()) {
                    predecessor = getAncestorOnBranch(ancestorLink, branch);
                    if (predecessor == -1) {
                        predecessor = null;
                    }
                } else {
                    // otherwise find best predecessor
                    predecessor = findBestPredecessor(revid, fullpathid, branch);
                }

                if (predecessor != null){
                    eav.updateInt(CommonSchema.RevInfo.A_PREDECESSOR, predecessor);

                    EavEntityCu preEav = makeEav(predecessor);
                    preEav.updateInt(CommonSchema.RevInfo.A_SUCCESSOR, revid);
                }
            }
            // in SVN mode, but we do still need  to store predecessor info for blame info
            // code to work (getPredecessor etc)
            else if (ri.getPredecessor() != null){
                // In SVN mode only the local variable is filled here, for the line-data and branch
                // logic below. updateSimpleRelationAttributes writes the A_PREDECESSOR and
                // A_SUCCESSOR attributes.
                predecessor = getRevId(ri.getPredecessor());
            }

            // Writes the author value and a lowercase author index row, with DEFAULT_AUTHOR used
            // for a null or empty author.
            insertAuthor(revid, ri.getAuthor());

            eav.updateLongIndex(CommonSchema.RevInfoIndexes.I_DATE, ri.getDate());
            eav.updateLongIndex(CommonSchema.RevInfoIndexes.I_COMMENT, cmtid);
            eav.updateString(CommonSchema.RevInfo.A_BRANCH, branch);
            eav.updateLong(CommonSchema.RevInfo.A_FULLDIR, dirid);
            eav.updateLong(CommonSchema.RevInfo.A_PATHID, pathid);
            eav.updateBoolean(CommonSchema.RevInfo.A_ISBINARY, ri.isBinary());
            eav.updateBoolean(CommonSchema.RevInfo.A_IS_OVERSIZE, ri.isOversize());

            // A revision flagged both added and dead is stored as deleted only: added=true,
            // dead=true gives isAdded=false and isDeleted=true.
            final boolean isAdded = ri.isAdded() && !ri.isDead();
            final boolean isDeleted = ri.isDead();
            eav.updateBoolean(CommonSchema.RevInfo.A_ISADDED, isAdded);
            // Writes the flag index row when the flag is true and removes it when false, so the
            // index matches the attribute.
            updateBooleanIndex(CommonSchema.E_ISADDED_TO_REVID, isAdded, revid);

            eav.updateBoolean(CommonSchema.RevInfo.A_ISDELETED, isDeleted);
            updateBooleanIndex(CommonSchema.E_ISDELETED_TO_REVID, isDeleted, revid);

            eav.updateBoolean(CommonSchema.RevInfo.A_ISMOVED, ri.isMove());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISCOPIED, ri.isCopy());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISMODIFY, ri.isModify());

            eav.updateBoolean(CommonSchema.RevInfo.A_ISTRUNKLIKE, ri.isTrunkLike());

            eav.updateInt(CommonSchema.RevInfo.A_FILETYPE, ri.getFileType());

            if (ri.getTmpDiffAddedFile() != null) {
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, ri.getTmpDiffAddedFile().toString());
            }

            if (ri.getTmpDiffRemovedFile() != null) {
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, ri.getTmpDiffRemovedFile().toString());
            }

            //initial representation of line data - for binary it is used to represent fully added or removed
            cu.f();
            // Binary or oversize content stores a line count of 0 and 0 added. The removed count
            // is the predecessor's line count, or the input's removed count when there is no
            // predecessor, so the change reads as removing every earlier line. For example, a
            // predecessor with 120 lines gives (0, 0, 120).
            if (ri.isBinaryOrOversize()) {
                // line data for binary / oversize
                if (predecessor != null) {
                    //usually
                    cu.b(0L).b(0L).b((long) getLineCount(predecessor));
                } else {
                    //first commit, with binary content
                    cu.b(0L).b(0L).b((long) ri.getLinesRemoved());
                }
            } else {
                // non-binary
                cu.b((long) ri.getLineCount()).b((long) ri.getLinesAdded()).b((long) ri.getLinesRemoved());
            }
            eav.updateValue(CommonSchema.RevInfo.A_LINEDATA, cu);
            eav.updateInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, ri.getLineCountState().getValue());

            String csid = ri.getChangeSetId();
            // The changeset index and the per-changeset revision counter are only touched when
            // there is a csid.
            if (csid != null) {
                eav.updateStringIndex(CommonSchema.RevInfoIndexes.I_CSID, csid);
                incrementRevCount(db, csid);
            }

            // and then parent directory entry
            cu.f()
                    .a(CommonSchema.E_FULLDIR_TO_REVID)
                    .b(dirid)
                    .b((long) revid);
            db.b(cu);

            // Links every ancestor directory to this revid and widens each one's subtree date
            // range. This runs after the path ids above exist, since updateParentPaths looks up
            // the full path id with getPathId.
            updateParentPaths(ri, revid);

            // Suffix paths are skipped when the caller opts out, when the system property disables
            // them, or for a deleted revision.
            if (storeSuffixPaths && !FishEyeSysProps.SUFFIX_PATHS_DISABLE && !isDeleted) {
                updateSuffixPaths(ri.getPath());
            }
            CommonDirInfoDAO diDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
            // Type 1 adds the path to its parent as a file and type 2 as a directory. Any other
            // type leaves the parent listing unchanged.
            if( ri.getFileType() == 1) {
                diDao.addFileToParent(ri.getPath());
            } else if( ri.getFileType() == 2) {
                diDao.addDirToParent(ri.getPath());
            }

            // SVN mode only writes the predecessor/successor links and the branch head. The other
            // path also records branch membership and the add/delete branch sets.
            if (svnMode){
                updateSimpleRelationAttributes(eav, ri, revid, branch);
            } else {
                updateRevBranchAttributes(
                        ri,
                        revid,
                        branch,
                        ancestorLink,
                        predecessor
                        );
            }

            // Hunks are only stored when asked. Otherwise none are written and getHunks returns an
            // empty list for this revid.
            if (storeHunks){
                setHunks( revid, ri.getHunks());
            }

            return revid;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            y.c(cu);
            y.c(cuAncestor);
        }
    }

    /**
     * Reads the E_CSID_TO_REV_COUNT value for csid, adds one and writes it back. A missing entry
     * counts as 0, so the first revision of a changeset stores 1 and the third stores 3.
     */
    private void incrementRevCount(ac db, String csid) throws IOException {
        long revCount = 0;
        y cu = y.a();
        try {
            cu.a(CommonSchema.E_CSID_TO_REV_COUNT)
            .b(csid);
            int countOffset = cu.e();

            if (db.a(cu, countOffset)){
                revCount = cu.v(countOffset);
            }

            ++revCount;
            cu.d(countOffset).b(revCount);
            db.e(cu, countOffset);
        } finally {
            y.c(cu);
        }
    }

    /**
     * Links this revision to the predecessor named in the input. The successor pointer is only
     * written when the predecessor has the same path, so a copy from another path gets a
     * predecessor but no pointer back. If the predecessor already had a successor, the new
     * revision is placed between them: with 5 -> 9 and a new 12, this gives 5 -> 12 -> 9. The
     * branch head is updated whether or not there is a predecessor.
     */
    private void updateSimpleRelationAttributes(EavEntityCu eav, CommonFileRevisionInput ri, int revid, String branch) throws IOException {
        Integer predecessorId = null;
        RevInfoKey predecessor = ri.getPredecessor();
        if (predecessor != null) {
            predecessorId = getRevId(predecessor);
            eav.updateInt(CommonSchema.RevInfo.A_PREDECESSOR, predecessorId);
            EavEntityCu preEav = makeEav(predecessorId);
            // only add the successor link when the predecessor has the same path
            long prePathId = preEav.getLong(CommonSchema.RevInfo.A_PATHID, -1);
            Path prePath = new Path(stringTables.pathDB.get(prePathId));
            if (prePath.equals(ri.getPath())) {
                int oldSuccessor = preEav.getInt(CommonSchema.RevInfo.A_SUCCESSOR, -1);
                
                preEav.updateInt(CommonSchema.RevInfo.A_SUCCESSOR, revid);
                
                // If the predecessor already had a successor, insert this revision between them
                if (oldSuccessor != -1) {
                    EavEntityCu succEav = makeEav(oldSuccessor);
                    succEav.updateInt(CommonSchema.RevInfo.A_PREDECESSOR, revid);
                    eav.updateInt(CommonSchema.RevInfo.A_SUCCESSOR, oldSuccessor);
                }
            }
        }
        AncestorLink ancestorLink = ri.getAncestorLink();
        updateBranchHead(
                revid,
                ancestorLink,
                predecessorId,
                branch
                );
    }

    /**
     * Records whether the revision modified the branch, makes revid the branch head and propagates
     * membership in the add and delete sets. Nothing happens when branch is null, so such
     * revisions get none of these rows. insertNew calls this only outside SVN mode, and
     * updateRevisionRelationships calls it in either mode.
     */
    private void updateRevBranchAttributes(
            CommonFileRevisionInput ri,
            int revid,
            String branch,
            AncestorLink ancestorLink,
            Integer predecessor
            ) throws IOException {
        ac db = dbh.get();
        y cu = y.a();

        try {
            final boolean isAdded = ri.isAdded() && !ri.isDead();
            final boolean isDeleted = ri.isDead();
            /*
             * Decide whether the commit resulted from a genuine modification on the branch or was
             * a sideeffect. This flag is used for correct orphan revision handling.
             */
            final boolean modifiedOnBranch;

            // Outside SVN mode, or without a link, every revision counts as a modification. In SVN
            // mode a branch-point revision counts only when it is flagged modify; for example, a
            // branch copy with modify=false goes to E_UNMOD_ON_BRANCH_TO_REVID.
            if (!svnMode || ancestorLink == null) {
                modifiedOnBranch = true;
            } else {
                if (ancestorLink.isBranchPoint()) {
                    // A branch point only counts as a modification of the branch when the
                    // modify flag is raised.
                    modifiedOnBranch = ri.isModify();
                } else {
                    modifiedOnBranch = true;
                }
            }

            if (branch != null) {
                if (modifiedOnBranch) {
                    // store in the mods on branch
                    cu.f().a(CommonSchema.E_MOD_ON_BRANCH_TO_REVID);
                    cu.b(branch)
                    .b((long) revid);
                    db.b(cu);
                } else {
                    cu.f().a(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID);
                    cu.b(branch)
                    .b((long) revid);
                    db.b(cu);
                }

                updateBranchHead(
                        revid,
                        ancestorLink,
                        predecessor,
                        branch
                        );

                // In SVN mode an add marks the branch only when the link is DIRECT. Otherwise any
                // revision stored as added does.
                boolean isAddedOnBranch;
                if (ancestorLink != null) {
                    if (svnMode) {
                        // SVN mode copies adds to branch only when explicit merge is reported
                        isAddedOnBranch = isAdded && ancestorLink.isDirect();
                    } else {
                        isAddedOnBranch = isAdded;
                    }
                } else {
                    isAddedOnBranch = isAdded;
                }

                // copyBranchWithXBackward writes the branch row for this revision and for every
                // revision down its predecessor chain, so one add or delete marks the branch
                // across the whole history.
                if(isAddedOnBranch) {
                    copyBranchWithXBackward(CommonSchema.E_BRANCH_WITH_ADDS_TO_REVID, revid, branch);
                }
                if(isDeleted) {
                    copyBranchWithXBackward(CommonSchema.E_BRANCH_WITH_DELETES_TO_REVID, revid, branch);
                }
                // The new revision joins either set when its predecessor is already in it. For
                // example, predecessor 7 listed under adds for "b" puts this revid there as well.
                if(predecessor != null) {
                    copyBranchWithXForward(CommonSchema.E_BRANCH_WITH_ADDS_TO_REVID, revid, predecessor, branch);
                    copyBranchWithXForward(CommonSchema.E_BRANCH_WITH_DELETES_TO_REVID, revid, predecessor, branch);
                }
            }

        } finally {
            y.c(cu);
        }
    }

    /**
     * Replaces the spans of revid. All existing E_BLAMESPANS rows for it are deleted first, then
     * each span is written as (start, original starting line, length, source revid). A null or
     * empty list writes a row keyed only by the revid, so hasBlameSpans still finds an entry for
     * it.
     */
    public void setBlameSpans(int revid, List<BlameChunk> spans) throws IOException, DbException {
        ac db = dbh.get();

        // clean old spans for revid
        y cu = y.a();
        cu.a(CommonSchema.E_BLAMESPANS)
        .b((long) revid);
        int pl = cu.e();

        // Each row the loop finds under the revid prefix is deleted, so no old span survives next
        // to the new ones.
        while (db.a(cu, pl)) {
            db.c(cu);
        }

        if (spans == null || spans.isEmpty()) {
            // write an invalid chunk
            cu.f()
            .a(CommonSchema.E_BLAMESPANS)
            .b((long) revid);
            db.b(cu);

        } else {
            // add in the new
            for (BlameChunk span : spans) {
                cu.f()
                .a(CommonSchema.E_BLAMESPANS)
                .b((long) revid)
                .b((long) span.getStart())
                .b((long) span.getOriginalStartingLine())
                .b((long) span.getLength())
                .b((long) span.getRevId());
                db.b(cu);
            }
        }
    }

    /**
     * True when any E_BLAMESPANS row exists under revid, including the bare row that setBlameSpans
     * writes for an empty span list.
     */
    public boolean hasBlameSpans(int revid) throws DbException {
        y cu = y.a();
        ac db = dbh.get();

        try {
            cu.a(CommonSchema.E_BLAMESPANS)
            .b((long) revid);

            return db.b(cu, cu.e());
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            y.c(cu);
        }
    }

    /**
     * Reads the four values of each span in the order setBlameSpans wrote them. The SortedList
     * keeps the spans in their natural order whatever the read order.
     */
    public List<BlameChunk> getBlameSpans(int revid) throws DbException {

        List<BlameChunk> spans = new SortedList<BlameChunk>(new NaturalComparator());

        ac db = dbh.get();
        y cu = y.a();

        try {
            cu.a(CommonSchema.E_BLAMESPANS)
            .b((long) revid);
            int pk = cu.e();
            while (db.a(cu, pk)) {
                int start = (int) cu.v(pk);
                int offset = cu.w(pk);
                int origStartingLine = (int) cu.v(offset);

                offset = cu.w(offset);
                int spanLength = (int) cu.v(offset);

                offset = cu.w(offset);
                int revId = (int) cu.v(offset);

                BlameChunk span = new BlameChunk(start, origStartingLine, spanLength, revId);
                spans.add(span);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return spans;
    }

    /**
     * Replaces the hunks of revid. Every existing E_DIFFHUNKS row is deleted, then rows of up to
     * HUNK_BATCHSIZE hunks are written. Each row starts with its hunk count, followed by four
     * values per hunk: from, fromCount, to, toCount. A null or empty list only clears.
     */
    public void setHunks(int revid, List<Hunk> hunks) throws DbException {
        ac db = dbh.get();

        // clean old hunks for revid
        y cu = y.a();
        try {
            cu.a(CommonSchema.E_DIFFHUNKS)
            .b((long) revid);
            int pl = cu.e();

            while (db.a(cu, pl)) {
                db.c(cu);
            }

            if (hunks != null) {
                // add in the new
                for (int index = 0; index < hunks.size(); index += HUNK_BATCHSIZE) {

                    // Example with 120 hunks: index takes the values 0, 50 and 100, endIndex gives
                    // 50, 100 and 120, so the rows hold 50, 50 and 20 hunks.
                    int endIndex = Math.min(hunks.size(), index + HUNK_BATCHSIZE);
                    List<Hunk> subList = hunks.subList(index, endIndex);

                    cu.f()
                    .a(CommonSchema.E_DIFFHUNKS)
                    .b((long) revid)
                    .b((long) subList.size());

                    for (Hunk hunk : subList) {
                        cu.b((long) hunk.getFrom()).b((long) hunk.getFromCount())
                        .b((long) hunk.getTo()).b((long) hunk.getToCount());
                    }

                    db.b(cu);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            y.c(cu);
        }

    }

    /**
     * For each row, reads the leading count and then that many groups of four values. The values
     * are stored as from, fromCount, to, toCount, but the Hunk constructor takes (from, to,
     * fromCount, toCount), hence the argument order below.
     */
    public List<Hunk> getHunks(int revid) throws DbException {
        final List<Hunk> hunks = new SortedList<Hunk>(Hunk.comp);
        ac db = dbh.get();
        y cu = y.a();
        try {

            cu.a(CommonSchema.E_DIFFHUNKS)
            .b((long) revid);
            int pk = cu.e();
            while (db.a(cu, pk)) {
                int length = (int) cu.v(pk);
                int offset = cu.w(pk);

                for (int i = 0; i < length; i++) {
                    int from = (int) cu.v(offset);
                    offset = cu.w(offset);
                    int fromCount = (int) cu.v(offset);
                    offset = cu.w(offset);
                    int to = (int) cu.v(offset);
                    offset = cu.w(offset);
                    int toCount = (int) cu.v(offset);
                    offset = cu.w(offset);
                    Hunk hunk = new Hunk(from, to, fromCount, toCount);
                    hunks.add(hunk);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return hunks;
    }

    /**
     * Rejects an unknown key with DbException, so updates never create a record by accident.
     */
    private EavEntityCu getUpdateEAV(RevInfoKey key) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            throw new DbException("Unable to update revision " + key + " because it is not currently in the database");
        }
        return getUpdateEAV(revid);
    }

    /**
     * Raises DbException when revid has no record. The update methods that use this helper
     * therefore fail instead of writing attributes for a missing revision.
     */
    private EavEntityCu getUpdateEAV(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Unable to update revid " + revid + " because it does not exist");
            }
            return eav;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateAuthor(int revid, String newAuthor) throws DbException {
        try {
            // getUpdateEAV raises DbException when revid has no record, so no author index rows
            // change for a missing revision.
            EavEntityCu eav = getUpdateEAV(revid);
            String oldAuthor = eav.getString(CommonSchema.RevInfo.A_AUTHOR, null);
            updateAuthorField(revid, oldAuthor, newAuthor);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
    /**
     * Replaces null or empty old and new authors with DEFAULT_AUTHOR and returns when they are
     * equal. Otherwise it overwrites the record's author, removes the old lowercase index row and
     * adds the new one. The comparison is case-sensitive, so changing "Bob" to "bob" rewrites the
     * record while the index row is removed and re-added under the same lowercase key.
     */
    private void updateAuthorField(int revid, String oldAuthor, String newAuthor) throws DbException {
        if (com.google.common.base.Strings.isNullOrEmpty(oldAuthor)) {
            oldAuthor = DEFAULT_AUTHOR;
        }
        if (Strings.isNullOrEmpty(newAuthor)) {
            newAuthor = DEFAULT_AUTHOR;
        }
        if (oldAuthor.equals(newAuthor)) {
            return;
        }

        try {
            ac db = dbh.get();
            y cu = y.a();

            cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
            cu.a(CommonSchema.RevInfo.A_AUTHOR);
            int len = cu.e();
            cu.b(newAuthor);

            db.e(cu, len);

            cu.f();
            cu.a(CommonSchema.E_AUTHOR_TO_REVID);
            cu.b(oldAuthor.toLowerCase(Locale.US));
            cu.b((long) revid);
            // The delete must run before the insert. When only the case differs, both keys are the
            // same, and deleting afterwards would leave the revision out of the author index.
            db.c(cu);

            cu.f();
            cu.a(CommonSchema.E_AUTHOR_TO_REVID);
            cu.b(newAuthor.toLowerCase(Locale.US));
            cu.b((long) revid);
            db.b(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The comment is added to commentDB and its id is written through the I_COMMENT index.
     * getUpdateEAV raises DbException for a revid with no record.
     */
    public void updateComment(int revid, String comment) throws DbException {
        try {
            long cmtid = stringTables.commentDB.add(comment);
            getUpdateEAV(revid).updateLongIndex(CommonSchema.RevInfoIndexes.I_COMMENT, cmtid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The key must resolve to an existing revision; getUpdateEAV raises DbException otherwise.
     */
    public void updateLineCount(RevInfoKey key, int lineCount, int linesAdded, int linesRemoved, LineCountState state) throws DbException {
        try {
            updateLineCount(getUpdateEAV(key), lineCount, linesAdded, linesRemoved, state);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateLineCount(int revId, int lineCount, int linesAdded, int linesRemoved, LineCountState state) throws DbException {
        try {
            updateLineCount(getUpdateEAV(revId), lineCount, linesAdded, linesRemoved, state);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Writes the three values in the same order as insertNew, so getLineData reads them back
     * unchanged, and also stores the count state.
     */
    private void updateLineCount(EavEntityCu eav, int lineCount, int linesAdded, int linesRemoved, LineCountState state) throws IOException {
        y cu = y.a();
        try {
            cu.b((long) lineCount).b((long) linesAdded).b((long) linesRemoved);
            eav.updateValue(CommonSchema.RevInfo.A_LINEDATA, cu);
            eav.updateInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, state.getValue());
        } finally {
            y.c(cu);
        }
    }

    /**
     * The date goes through the I_DATE index, which insertNew also uses. getUpdateEAV raises
     * DbException for a revid with no record.
     */
    public void updateDate(int revid, long newDate) throws DbException {
        try {
            EavEntityCu eav = getUpdateEAV(revid);
            eav.updateLongIndex(CommonSchema.RevInfoIndexes.I_DATE, newDate);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateCSID(int revid, String csid) throws DbException {
        try {
            // TODO: check what happens when the revision already has a csid
            if (csid != null) {
                // Unlike most update methods, this does not check that the record exists before
                // writing.
                EavEntityCu eav = makeEav(revid);
                eav.updateStringIndex(CommonSchema.RevInfoIndexes.I_CSID, csid);

                incrementRevCount(dbh.get(), csid);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Associate a revision with its parent path.
     *
     * @param ri  the sanitized revision data.
     * @param revid the revision id
     */
    private void updateParentPaths(CommonFileRevisionInput ri, int revid) throws IOException, DbException {
        ac db = dbh.get();
        y cu = y.a();

        // Walks up from the starting directory to the root. For anything but a directory (type 2)
        // the walk starts at the parent, and a directory starts at itself. Each level gets rows
        // linking it to this revid and to the full path id, and its subtree date range is widened
        // to include this revision's date.
        Path path = ri.getPath();
        long fullpathid = getPathId(path);
        if (ri.getFileType() != 2) {
            path = path.getParent();
        }

        // calculate out the date range for all sub-paths
        long date = ri.getDate();
        RevisionDateRange minmax = new RevisionDateRange();

        do {

            // addPathId creates ids for ancestor directories that have none yet.
            long parentid = addPathId(path);

            // add the path to revid mapping
            cu.f();
            cu.a(CommonSchema.E_PARENTPATHS_TO_REVID)
            .b(parentid)
            .b((long) revid);
            db.b(cu);

            cu.f()
            .a(CommonSchema.E_PARENTPATHS_TO_PATHID)
            .b(parentid)
            .b(fullpathid);
            db.b(cu);


            cu.f()
            .a(CommonSchema.DirInfo.ENTITY)
            .b(parentid);
            cu.a(CommonSchema.DirInfo.A_SUBTREE_DATERANGE);
            int pl = cu.e();

            // A level with no stored range starts from reset(). The range is written back only
            // when update reports a change, so a date already inside the stored range causes no
            // write.
            if (db.a(cu, pl)) {
                minmax.readFromCursor(cu, pl);
            } else {
                minmax.reset();
            }

            if (minmax.update(date, revid)) {
                cu.d(pl);
                minmax.writeToCursor(cu);
                db.e(cu, pl);
            }

            // Every level up to the root is visited, and the root too, before the loop stops.
            if (path.isRoot()) {
                path = null;
            } else {
                path = path.getParent();
            }
        } while (path != null);
    }

    /**
     * Registers each tail of the path in suffixDB, from the full path through successive
     * getTailPath calls until the root, and links each suffix id to the full path id. The loop
     * exits at the first suffix already linked to this full path, so inserting the same path again
     * stops after one check.
     */
    public void updateSuffixPaths(Path path) throws IOException, DbException {
        ac db = dbh.get();
        y cu = y.a();
        UniqueStringTable table = stringTables.suffixDB;
        long fullpathid = getPathId(path);
        do {
            long suffixid = addPathId(path, table);
            cu.f();
            cu.a(CommonSchema.E_SUFFIXPATHS_TO_PATHID)
                    .b(suffixid)
                    .b(fullpathid);
            if (db.a_(cu)) {
                // already done this path and it's parent suffixes
                return;
            }
            db.b(cu);
            path = path.getTailPath();
        } while (!path.isRoot());
    }


    /**
     * Finds a revision of the path on the branch which has no successor yet.
     * <p/>
     * This method is only used to find predecessors when we haven't got a
     * direct AncestorLink to go on.
     *
     * @return revid of predecessor revision if one found, otherwise null
     */
    private Integer findBestPredecessor(int revid, long pathid, String branch) throws DbException {
        try {
            ac db = dbh.get();
            // Candidates are the revids with this path id. When there is a branch, they are
            // limited to revids recorded as modified or unmodified on it; a null branch uses the
            // path alone.
            AndQuery3 q = new AndQuery3();
            q.addClause(new TermQuery3(CommonSchema.E_PATH_ID_TO_REVID, Long.valueOf(pathid), null));

            // If branchname is null then we're dealing with a TRUNK file
            if (branch != null) {
                OrQuery3 onBranch = new OrQuery3();
                onBranch.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID,branch, null));
                onBranch.addClause(new TermQuery3(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID,branch, null));
                q.addClause(onBranch);
            }

            ac revids = q.asItemSpace(new Query3Params(db, stringTables));

            y cu2 = y.a();

            y cu = y.a().j();
            while (revids.f(cu)) {
                int predecessorId = (int) cu.v(0);
                // The revision being inserted already has its path row, written earlier in
                // insertNew, so it would otherwise find itself.
                if (predecessorId == revid) {
                    continue;
                }

                // the first candidate without a successor is the predecessor
                cu2.f().a(CommonSchema.RevInfo.ENTITY).b((long) predecessorId);
                cu2.a(CommonSchema.RevInfo.A_SUCCESSOR);
                int pl = cu2.e();
                // The first candidate with no A_SUCCESSOR wins. If every candidate already has a
                // successor, the result is null and the new revision gets no predecessor.
                if (!db.a(cu2, pl)) {
                    return predecessorId;
                }
            }

            return null;
        } catch (IOException e) {
            throw new DbException(e);
        } 
     }

    /**
     * Writes the author on the record and an E_AUTHOR_TO_REVID row under the lowercase name. A
     * null or empty author becomes DEFAULT_AUTHOR. Lowercasing uses Locale.US so the key does not
     * depend on the default locale.
     */
    private void insertAuthor(int revid, String author) throws IOException, DbException, LicensePolicyException {
        // Update revinfo with author
        if (Strings.isNullOrEmpty(author)) {
            author = DEFAULT_AUTHOR;
        }

        ac db = dbh.get();
        y cu = y.a();

        cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
        cu.a(CommonSchema.RevInfo.A_AUTHOR)
                .b(author);
        db.b(cu);

        // Update author set
        cu.f();
        cu.a(CommonSchema.E_AUTHOR_TO_REVID);
        cu.b(author.toLowerCase(Locale.US));
        cu.b((long) revid);
        db.b(cu);
        
    }

    /**
     * Writes a (branch, revid) row under entity for revid and then for each predecessor in turn,
     * until a revision has no predecessor. For example, 12 -> 9 -> 4, where 4 has no predecessor,
     * writes rows for 12, 9 and 4.
     */
    private void copyBranchWithXBackward(I entity, int revid, String branch) throws IOException, DbException {
        y cu = y.a();
        Integer preid;
        while (revid != -1) {
            ac db = dbh.get();
            cu.f()
                    .a(entity)
                    .b(branch)
                    .b((long) revid);
            db.b(cu);
            preid = getPredecessorOf(revid);
            if (preid == null) {
                break;
            }
            // protects against this code going into an infinite loop.
            if (revid == preid) {
                // A revision recorded as its own predecessor raises an exception instead of
                // repeating forever.
                throw new IllegalStateException("getPredecessorOf() triggered circular reference for revid: " + revid);
            }

            revid = preid;
        }
    }

    /**
     * Returns null when no branch is stored, which getAncestorOnBranch treats as never matching.
     */
    public String getBranchOf(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            return eav.getString(CommonSchema.RevInfo.A_BRANCH, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the ancestor link for the specified revision id
     */
    public AncestorLink getAncestorOf(int revid) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();

            cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
            cu.a(CommonSchema.RevInfo.A_ANCESTOR_LINK);
            int pl = cu.e();
            if (!db.a(cu, pl)) {
                return null;
            }
            return AncestorLink.fromCu(db, cu, pl);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns the stored A_PREDECESSOR, or null when there is none. A stored value equal to revid
     * is logged and treated as missing, so walks down the chain never step onto the same revid. A
     * stored -1 is returned as is, which is why callers also test for -1.
     */
    public Integer getPredecessorOf(int revid) throws IOException, DbException {
        ac db = dbh.get();
        y cu = y.a();

        cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
        cu.a(CommonSchema.RevInfo.A_PREDECESSOR);
        int pl = cu.e();
        if (db.a(cu, pl)) {
            int prec = (int) cu.v(pl);
            if (prec == revid) {
                Logs.APP_LOG.warn("getPrecedessorOf returned the same value as an argument: " + revid + ". Please see issue https://jira.atlassian.com/browse/FE-5067");
                return null;
            }
            return prec;
        }

        return null;
    }

    private void copyBranchWithXForward(I entity, int revid, int aid, String branch) throws IOException, DbException {
        /*
        This call is made when we add an ancestor link to a preexisting predecessor.
        */
        ac db = dbh.get();

        // Any ancestor is interesting to any descendent (entire branch) if it was
        // registered as interesting to the predecessor of this revision. So a direct
        // check on the predecessor is the fastest way (no branch walking)

        y cu = y.a();
        cu.a(entity)
                .b(branch)
                .b((long) aid);

        // Writes (branch, revid) under entity only if (branch, aid) is already there. When it is
        // not, nothing is written or removed.
        if (db.a_(cu)) {
            cu.f();
            cu.a(entity)
                    .b(branch)
                    .b((long) revid);
            db.b(cu);
        }
    }

    /**
     * Adds each name in branchpoints to the record's A_BRANCH_POINTS unless it is already there.
     * Outside SVN mode, each newly added name also gets an E_BP_ON_BRANCH_TO_REVID row and makes
     * revid the head of that branch. That removes the predecessor, and any DIRECT or BRANCHPOINT
     * link revids, as heads of it. A name already present changes nothing.
     */
    public void addBranchpoints(int revid, AncestorLink ancestorLink, Collection<String> branchpoints)
            throws DbException {
        try {
            // The predecessor is read once, before the loop, and passed to updateBranchHead for
            // every new branch point.
            Integer predecessor = getPredecessorOf(revid);
            ac db = dbh.get();

            y cu = y.a();
            y cu2 = y.a();

            cu.a(CommonSchema.RevInfo.ENTITY)
                    .b((long) revid);
            cu.a(CommonSchema.RevInfo.A_BRANCH_POINTS);
            int pl = cu.e();
            for (String bp : branchpoints) {
                cu.d(pl);
                cu.b(bp);
                if (!db.a_(cu)) {
                    db.b(cu);

                    if (!svnMode) {
                        cu2.f().a(CommonSchema.E_BP_ON_BRANCH_TO_REVID)
                                .b(bp);
                        cu2.b((long) revid);
                        db.b(cu2);

                        // A OK, this branch point IS a head revision for the current branch (until proven otherwise)
                        updateBranchHead(revid, ancestorLink, predecessor, bp);
                    }
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Makes revid the head of branch. First the head entries on that branch are removed for the
     * predecessor and for every revid of a DIRECT or BRANCHPOINT link. Then the three head rows
     * are written: by branch, by revid with the branch id, and the any-branch set. For example,
     * predecessor 7 with a DIRECT link [7, 5] on "b" clears 7 and 5 as heads of "b", then marks
     * revid.
     */
    public void updateBranchHead(
            int revid,
            AncestorLink ancestorLink,
            Integer predecessor,
            String branch) throws IOException, DbException {


        IntSet oldHeads = new IntOpenHashSet();

        if (predecessor != null) {
            oldHeads.add((int) predecessor);
        }

        if (ancestorLink != null) {
            if (ancestorLink.isDirect() || ancestorLink.isBranchPoint()) {
                // Will be one or more head revisions belonging to branch
                // which *ought* to be expelled.
                oldHeads.addAll(ancestorLink.getRevids());
            }

        }

        // The removals come before the writes. If revid were among oldHeads, it would be cleared
        // and then written back, so it still ends up as head.
        for (int oldHead : oldHeads) {
            deleteBranchHeadInfo(oldHead, branch);
        }

        ac db = dbh.get();
        y cu = y.a();

        cu.a(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID);
        cu.b(branch)
                .b((long) revid);
        db.b(cu);

        cu.f().a(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES)
                .b((long) revid)
                .b(stringTables.branchDB.find(branch));
        db.b(cu);

        cu.f().a(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).b((long) revid);
        db.b(cu);
    }

    /**
     * Does nothing unless revid is head of branch. Otherwise it removes the by-branch and by-revid
     * head rows. It drops revid from the any-branch set only when isHeadInAnyBranch finds no other
     * branch where revid is still head.
     */
    public void deleteBranchHeadInfo(int revid, String branch) throws IOException, DbException {
        ac db = dbh.get();
        y cu = y.a();

        cu.a(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID);
        cu.b(branch)
                .b((long) revid);
        if (db.a_(cu)) {
            db.c(cu);

            cu.f().a(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES)
                    .b((long) revid)
                    .b(stringTables.branchDB.find(branch));
            db.c(cu);

            // The by-branch row is removed before this check, so the branch being cleared no
            // longer counts.
            if (!isHeadInAnyBranch(revid)) {
                cu.f().a(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).b((long) revid);
                db.c(cu);
            }
        }

    }

    /**
     * Checks the record's own branch first and then each of its branch point names against
     * E_HEAD_IN_BRANCH_TO_REVID, returning true at the first match.
     */
    private boolean isHeadInAnyBranch(int revid) throws IOException, DbException //find in branch...
    {
        ac db = dbh.get();
        y cu = y.a();
        y cu2 = y.a();


        cu.a(CommonSchema.RevInfo.ENTITY)
                .b((long) revid)
                .a(CommonSchema.RevInfo.A_BRANCH);
        int cupl = cu.e();

        // first check the 'normal' branch
        if (db.a(cu, cupl)) {
            String br = cu.m(cupl);

            cu2.f()
                    .a(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID)
                    .b(br)
                    .b((long) revid);
            if (db.a_(cu2)) {
                return true;
            }
        }

        // then the branch points
        cu.f()
                .a(CommonSchema.RevInfo.ENTITY)
                .b((long) revid)
                .a(CommonSchema.RevInfo.A_BRANCH_POINTS);

        cupl = cu.e();

        while (db.a(cu, cupl)) {
            String pb = cu.m(cupl);
            cu2.f()
                    .a(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID)
                    .b(pb)
                    .b((long) revid);

            if (db.a_(cu2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps a set of revids for which a flag is true. The row is written when val is true and
     * removed when it is false, so the set matches the boolean attribute.
     */
    private void updateBooleanIndex(I idx, boolean val, int revid) throws IOException, DbException {
        ac db = dbh.get();
        y cu = y.a();
        cu.a(idx)
                .b((long) revid);
        if (val) {
            db.b(cu);
        } else {
            db.c(cu);
        }
    }

    /**
     * Adds the tag to tagDB if needed, then writes two rows: the tag id on the record and the
     * tag-to-revid index row that removeTag walks.
     */
    public void addTagData(int revid, String tag) throws DbException {
        ac db = dbh.get();
        try {
            long tagid = stringTables.tagDB.add(tag);

            y cu = y.a();
            cu.f();
            cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
            cu.a(CommonSchema.RevInfo.A_TAGS).b(tagid);
            db.b(cu);

            cu.f().a(CommonSchema.E_TAG_TO_REVID)
                    .b(tagid).b((long) revid);
            db.b(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void removeTagData(int revid, String tag) throws DbException {
        ac db = dbh.get();
        try {
            long tagid = stringTables.tagDB.find(tag);
            // A tag missing from tagDB cannot be on any revision, so nothing is removed.
            if (tagid != -1) {
                y cu = y.a();

                cu.f().a(CommonSchema.E_TAG_TO_REVID)
                        .b(tagid).b((long) revid);

                db.c(cu);

                cu.f();
                cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
                cu.a(CommonSchema.RevInfo.A_TAGS).b(tagid);

                db.c(cu);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Removes the tag from every revision that carries it, deleting both the index row and the
     * record row for each. tagDB itself is not changed here.
     */
    public void removeTag(String tag) throws DbException {
        ac db = dbh.get();
        try {
            long tagid = stringTables.tagDB.find(tag);
            if (tagid == -1) {
                return;
            }

            y cu = y.a();

            cu.a(CommonSchema.E_TAG_TO_REVID)
                    .b(tagid);

            int pl = cu.e();
            y cu2 = y.a();
            // Each index row and the matching record row are deleted as the loop goes. After that,
            // the loop finds no more rows for the tag.
            while (db.a(cu, pl)) {
                int revid = (int) cu.v(pl);

                cu2.f().a(CommonSchema.RevInfo.ENTITY).b((long) revid);
                cu2.a(CommonSchema.RevInfo.A_TAGS).b(tagid);

                db.c(cu2);
                db.c(cu);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Makes the tags on revid match tags. Tags that are missing get both the record row and the
     * tag-to-revid row. Record tags whose ids are not in the new set are then deleted together
     * with their index rows. An empty collection removes every tag. A repeated name is skipped on
     * its second pass by the existence check.
     */
    public void updateTagData(int revid, Collection<String> tags) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();

            LongSet tagids = new LongOpenHashSet();

            for (String tag : tags) {
                long tagid = stringTables.tagDB.add(tag);
                tagids.add(tagid);

                cu.f();
                cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
                cu.a(CommonSchema.RevInfo.A_TAGS).b(tagid);
                if (!db.a_(cu)) {
                    db.b(cu);

                    cu.f().a(CommonSchema.E_TAG_TO_REVID)
                            .b(tagid).b((long) revid);
                    db.b(cu);
                }
            }

            y cu2 = y.a();

            cu.f();
            cu.a(CommonSchema.RevInfo.ENTITY).b((long) revid);
            cu.a(CommonSchema.RevInfo.A_TAGS);

            int pl = cu.e();
            while (db.a(cu, pl)) {
                long tagid = cu.v(pl);
                // Membership is tested by tag id, so a tag kept in the new collection survives
                // this pass untouched.
                if (!tagids.contains(tagid)) {
                    db.c(cu);

                    cu2.f().a(CommonSchema.E_TAG_TO_REVID)
                            .b(tagid).b((long) revid);
                    db.c(cu2);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * Helper: open cursor - for acting on existing revid only.
     * Uses dbh.get()
     *
     * @param revid feisheye internal revision id
     * @return a cursor over the database.
     */
    public EavEntityCu makeEav(int revid) throws DbException {
        // Existence is not checked here; callers that need it call exists() on the result, as
        // getUpdateEAV does.
        ac db = dbh.get();
        return new EavEntityCu(db, CommonSchema.RevInfo.ENTITY, revid);
    }

    /**
     * @return the next available feisheye internal revision id
     */
    private int allocateNewRevID() throws IOException, DbException {

        y cu = y.a();
        cu.a(CommonSchema.RevInfo.ENTITY);
        // The new id is one more than the largest existing revid, or 1 when the store is empty.
        int id = allocateId(cu);

        cu.f().a(CommonSchema.RevInfo.ENTITY).b((long) id);
        ac db = dbh.get();
        db.b(cu);

        return id;
    }

    /**
     * Return largest revid.
     *
     * @return largest revid or -1.
     */
    public int getLatestRevid() throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();
            cu.a(CommonSchema.RevInfo.ENTITY);
            int pl = cu.e();
            cu.j();
            if (!db.c(cu, pl)) {
                return -1;
            }

            return (int) cu.v(pl);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * Helper: work out last used id in supplied entity.
     *
     * @param cu entity reference
     * @return next available id;
     */
    private int allocateId(y cu) throws DbException, IOException {
        ac db = dbh.get();
        // The key length before the id is saved so the value found can be read at that position.
        // With no existing entry the first id is 1, so 0 is never handed out; for example, a
        // largest id of 41 gives 42. The long is narrowed to int on return.
        int pos = cu.e();
        cu.j();
        long id;
        if (db.c(cu, pos)) {
            id = cu.v(pos);
            id++;
        } else {
            id = 1;
        }
        return (int) id;
    }


    /**
     * Map a long index to a revid, allowing reverse lookup later
     * Creates an index:  index-value revid
     */
    public void addRevidLongIndex(I entityClass, long indexValue, int revid) throws DbException {
        try {
            ac db = dbh.get();
            db.b(y.a()
                    .a(entityClass)
                    .b(indexValue)
                    .b((long) revid));

        } catch (IOException e) {
            throw new DbException(e);
        }


    }

    /**
     * Get the list of revision ids where the lookup value is within a range of
     * values.
     * NB value range is (inclusive), (inclusive)
     *
     * @param entityClass index entity class
     * @param fromValue   value to start scanning from
     * @param toValue     value to scan to (inclusive)
     * @return a segmented Set of revids.
     */

    public SortedIntSet getRevidsInLongIndexRange(I entityClass, long fromValue, long toValue) throws DbException {
        try {
            ac db = dbh.get();
            SortedIntSet result = new SegmentedIntSet();
            y cu = y.a().a(entityClass);
            int keyLength = cu.e();
            cu.b(fromValue);
            // Rows are read from fromValue upward, and the first value above toValue ends the
            // scan. For example, values 3, 5 and 9 with the range 4 to 8 give only the revids
            // stored under 5.
            while (db.a(cu, keyLength)) {
                long value = cu.v(keyLength);
                if (value > toValue) break;
                int revid = (int) cu.v(cu.w(keyLength));
                result.set(revid);
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Same range scan as getRevidsInLongIndexRange, but collects the index values themselves. Each
     * value appears once, in the order first met.
     */
    public LongLinkedOpenHashSet getLongIndexKeyRange(I entityClass, long fromValue, long toValue) throws DbException {
        try {
            ac db = dbh.get();
            LongLinkedOpenHashSet result = new LongLinkedOpenHashSet();
            y cu = y.a().a(entityClass);
            int keyLength = cu.e();
            cu.b(fromValue);
            while (db.a(cu, keyLength)) {
                long value = cu.v(keyLength);
                if (value > toValue) break;
                result.add(value);
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Get revids associated with a particular index
     */
    public IntList getIndexedRevIds(I entityClass, long indexValue) throws DbException {

        try {
            ac db = dbh.get();
            IntList result = new IntArrayList();
            y index = y.a()
                    .a(entityClass)
                    .b(indexValue);
            int pl = index.e();
            // Each row under (entityClass, indexValue) contributes the revid stored after that
            // prefix, in the order the loop reads them.
            while (db.a(index, pl)) {
                int revid = (int) index.v(pl);
                result.add(revid);

            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Map a long index to a pathid, allowing reverse lookup later
     * Creates an index:  pathid value1 value2 ...
     * <p/>
     */
    public void addPathLongProperty(I entityClass, Path path, long... values) throws DbException {
        try {
            ac db = dbh.get();
            // The path must already have an id, for example from insertNew; otherwise this raises
            // DbException instead of creating one.
            long pathId = getPathId(path);
            if (pathId == -1) {
                throw new DbException("Unable to find path " + path + ", not in database");
            }
            y cu = y.a().a(entityClass);
            cu.b(pathId);
            for (long value : values) {
                cu.b(value);
            }
            db.b(cu);

        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Get the value of the "largest" property for a file which is less than a
     * given value. If limitValue is -1 then the largest is returned.
     */
    public long getPathLargestProperty(I entityClass, Path path, long limitValue, long defaultValue) throws DbException {
        try {
            ac db = dbh.get();
            // defaultValue is returned when the path has no id or the lookup under the path finds
            // nothing. Otherwise the value found directly after the path id is returned.
            long value = defaultValue;
            long pathId = getPathId(path);
            if (pathId != -1) {
                y pathIndex = y.a().a(entityClass).b(pathId);
                int pl = pathIndex.e();
                if (limitValue != -1) {
                    pathIndex.b(limitValue + 1);
                } else {
                    pathIndex.j();
                }
                if (db.c(pathIndex, pl)) {
                    value = pathIndex.v(pl);
                }
            }
            return value;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * A long value for the given revid.
     */
    public void addRevIdLongProperty(I propertyClass, int revid, long value) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a().a(propertyClass);
            // Stores the row (revid, value) under propertyClass, which getLongProperty and
            // getLongProperySet read back.
            cu.b((long) revid).b(value);
            db.b(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Retrieves the long property for the given revision identifier.  If there
     * is no property available for the given revision identifier then the
     * <code>defaultValue</code> is returned.
     *
     * @param revid identifier of the revision to retrieve properties for
     */
    public long getLongProperty(I propertyClass, int revid, long defaultValue) throws DbException {
        try {
            ac db = dbh.get();
            y cu = y.a();
            int length = cu.f().a(propertyClass).b((long) revid).e();
            long value = defaultValue;
            if (db.a(cu, length)) {
                value = cu.v(length);
            }
            return value;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Gets the set of long property values of a particular property for the
     * given revisions.  A new set is returned.
     *
     * @param revids where to get this information for
     */
    public SortedIntSet getLongProperySet(I propertyClass, SortedIntSet revids) throws DbException {
        try {
            ac db = dbh.get();
            SortedIntSet result = new SegmentedIntSet();
            y cu = y.a();
            // Goes through the set bits of revids in ascending order. For each revid that has the
            // property, the first value is narrowed to int and set in the result. Revids without
            // it contribute nothing, and revids that share a value set a single bit.
            for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
                int length = cu.f().a(propertyClass).b((long) revid).e();
                if (db.a(cu, length)) {
                    long value = cu.v(length);
                    result.set((int) value);
                }
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * A missing record raises DbException. A record without A_FILETYPE reads as 1.
     */
    public int getFileType(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Attempt to load file type from non existent revid = " + revid);
            }
            return eav.getInt(CommonSchema.RevInfo.A_FILETYPE, 1);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isDeleted(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Attempt to load isDeleted from non existent revid = " + revid);
            }
            // A record without A_ISDELETED is reported as deleted (default true), while the other
            // boolean getters default to false.
            return eav.getBoolean(CommonSchema.RevInfo.A_ISDELETED, true);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns the first value of A_LINEDATA, which is the line count, or 0 when no line data is
     * stored. A missing record raises DbException.
     */
    public int getLineCount(int revid) throws DbException {
        try {
            int lineCount = 0;
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Attempt to load line count from non existent revid = " + revid);
            }
            y cu = y.a();
            if (eav.getValue(CommonSchema.RevInfo.A_LINEDATA, cu)) {
                int pl = 0;
                lineCount = (int) cu.v(pl);
            }
            return lineCount;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    @Nullable
    public LineData getLineData(int revid) throws DbException {
        y cu = y.a();
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Attempt to load line data from non existent revid = " + revid);
            }
            return getLineData(eav, cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            y.c(cu);
        }
    }

    /**
     * Reads the three values by position in the order insertNew and updateLineCount write them:
     * line count, lines added, lines removed. Returns null when A_LINEDATA is missing.
     */
    @Nullable
    private LineData getLineData (EavEntityCu eav, y cu) throws IOException {
        if (eav.getValue(CommonSchema.RevInfo.A_LINEDATA, cu)) {
            int pl = 0;
            int lineCount = (int) cu.v(pl);
            pl = cu.w(pl);
            int linesAdded = (int) cu.v(pl);
            pl = cu.w(pl);
            int linesRemoved = (int) cu.v(pl);
            return new LineData(lineCount, linesAdded, linesRemoved);
        } else {
            return null;
        }
    }

    /**
     * The boolean getters below go through getBooleanAttribute, which does not check that the
     * record exists and returns the default when the attribute is missing.
     */
    public boolean isBinary(int revid) throws DbException {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISBINARY, false);
    }

    public boolean isAdded(int revid) {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISADDED, false);
    }

    public boolean isMoved(int revid) {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISMOVED, false);
    }

    public boolean isModify(int revid) {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISMODIFY, false);
    }

    public boolean isCopy(int revid) {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISCOPIED, false);
    }


    /**
     * getFileType raises DbException for a missing record, so isFile and isDir do too, unlike the
     * flag getters above.
     */
    public boolean isFile(int revid) {
        return getFileType(revid) == 1;
    }

    public boolean isDir(int revid) {
        return getFileType(revid) == 2;
    }

    /**
     * Unlike isBinary, a missing record raises DbException here; a record without the attribute
     * gives false.
     */
    public boolean isOversize(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            if (!eav.exists()) {
                throw new DbException("Attempt to load isOversize from non existent revid = " + revid);
            }
            y cu = y.a();
            if (eav.getValue(CommonSchema.RevInfo.A_IS_OVERSIZE, cu)) {
                return cu.s(0);
            } else {
                return false;
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    public LineCountState getLineCountState(int revid) {
        return getLineCountState(makeEav(revid));
    }

    /**
     * A record without a stored state is reported as FULL.
     */
    private LineCountState getLineCountState(EavEntityCu eav) {
        try {
            int lineCountStateValue = eav.getInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, LineCountState.FULL.getValue());
            return LineCountState.getState(lineCountStateValue);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateTmpDiffAddedFile(RevInfoKey key, File contentFile) throws DbException {
        // A null file is ignored. The key must resolve to an existing record, or getUpdateEAV
        // raises DbException.
        if (contentFile != null) {
            try {
                EavEntityCu eav = getUpdateEAV(key);
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, contentFile.toString());
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * Clears both temporary diff file attributes, added and removed, despite the name.
     */
    public void deleteTmpDiffAddedFiles(int revid) throws DbException {
        EavEntityCu eav = getUpdateEAV(revid);
        try {
            eav.deleteValues(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE);
            eav.deleteValues(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Path getPath(long pathId) throws DbException {
        return new Path(stringTables.pathDB.get(pathId));
    }

    /**
     * When collapseBranches is true, only the newest revision of each branch is kept. Both orders
     * put the latest date first.
     */
    public List<Integer> orderRevisions(Iterable<Integer> revIds, boolean collapseBranches) throws DbException {
        if (collapseBranches){
            return orderAndCollapseRevisions(revIds);
        }
        else {
            return orderRevisions(revIds);
        }
    }


    /**
     * Order the supplied list of revisions by date.
     * @param revIds the list of revisions to order.
     * @return an ordered list of revisions where the first element is the revision with
     *         with the highest date value.
     * @throws DbException Thrown if something goes wrong fetching data from the repository
     */
    private List<Integer> orderRevisions(Iterable<Integer> revIds) throws DbException {
        // Dates are keys in descending order and revids sort ascending within a date, so two
        // revisions with date 1000 come out as 3 then 8. Revids without a stored date are dropped,
        // and a revid repeated in the input appears once because the multimap holds each date and
        // revid pair once.
        TreeMultimap<Long, Integer> map = TreeMultimap.create(Collections.reverseOrder(), Ordering.natural());
        try {
            ac db = dbh.get();
            y cu = y.a().a(CommonSchema.RevInfo.ENTITY);
            int atHeads = cu.e();
            for (Integer revId : revIds){
                cu.b(revId).a(CommonSchema.RevInfo.A_DATE);
                int dateOffset = cu.e();
                if (db.a(cu, dateOffset)){
                    long date = cu.v(dateOffset);
                    map.put(date, revId);
                }
                cu.d(atHeads);
            }
        } catch (IOException e){
            throw new DbException(e);
        }
        return new ArrayList<Integer>(map.values());
    }

    /**
     * Order and collapse the supplied list of revisions.
     * @param revIds the list of revisions to order.
     * @return an ordered list of revisions where the first element is the revision with
     *         with the highest date value and where revisions on each branch are included
     *         only once- specifically those with the highest date value.
     * @throws DbException Thrown if something goes wrong fetching data from the repository
     */
    private List<Integer> orderAndCollapseRevisions(Iterable<Integer> revIds) throws DbException {
        ListMultimap<Long, Pair<String, Integer>> map = MultimapBuilder.treeKeys(Collections.reverseOrder()).arrayListValues().build();
        try {
            ac db = dbh.get();
            y cu = y.a().a(CommonSchema.RevInfo.ENTITY);
            int atHeads = cu.e();
            for (Integer revId : revIds){
                cu.b(revId);
                int atRevision = cu.e();
                String branch = null;
                long date = 0;
                cu.a(CommonSchema.RevInfo.A_BRANCH);
                int branchOffset = cu.e();
                if (db.a(cu, branchOffset)){
                    branch = cu.m(branchOffset);
                }
                cu.d(atRevision).a(CommonSchema.RevInfo.A_DATE);
                int dateOffset = cu.e();
                if (db.a(cu, dateOffset)){
                    date = cu.v(dateOffset);
                }
                // A revision with neither a branch nor a positive date is dropped. A missing date
                // counts as 0 and sorts last.
                if (branch != null || date > 0){
                    map.put(date, Pair.newInstance(branch, revId));
                }
                cu.d(atHeads);
            }
        } catch (IOException e){
            throw new DbException(e);
        }
        return collapse(map);
    }

    /**
     * Goes through the entries newest first and keeps the first revid seen for each branch, the
     * null branch included. For example, (b1, 5, 300), (b2, 7, 200) and (b1, 3, 100) as (branch,
     * revid, date) give [5, 7]. Within one date, input order decides.
     */
    private List<Integer> collapse(ListMultimap<Long, Pair<String, Integer>> map) {
        Map<String, Integer> topRevisions = new LinkedHashMap<String, Integer>(map.size());
        for (Map.Entry<Long, Pair<String, Integer>> entry : map.entries()){
            String branch = entry.getValue().getFirst();
            if (!topRevisions.containsKey(branch)){
                Integer revId = entry.getValue().getSecond();
                topRevisions.put(branch, revId);
            }
        }
        return new ArrayList<Integer>(topRevisions.values());
    }

    /**
     * Lazy iterator over the revisions of a changeset. The first I_CSID step runs here. Each
     * next() reads the current revid, moves to the following entry, then loads the revision
     * through dao.loadLazy. After the end, next() returns null instead of throwing, and remove is
     * not supported.
     */
    public <F extends FileRevision> Iterator<F> getRevisionIterator(String csid, final FileRevisionDAO<F> dao) {
        final ac db = dbh.get();
        final y cu = y.a().b(csid);
        final y val = y.a();
        
        try {
            // A one-element array lets the anonymous iterator update the flag that the enclosing
            // method sets up.
            final boolean hasNext[] = {CommonSchema.RevInfoIndexes.I_CSID.nextInIndex(db, cu, val)};

            return new Iterator<F>() {
                public boolean hasNext() {
                    return hasNext[0];
                }

                public F next() {
                    if (hasNext[0]) {
                        // The revid is read from val before the next step refills it with the
                        // following entry.
                        final int revid = (int) val.v(0);
                        try {
                            hasNext[0] = CommonSchema.RevInfoIndexes.I_CSID.nextInIndex(db, cu, val);
                            return dao.loadLazy(revid);
                        } catch (IOException e) {
                            throw new DbException(e);
                        }
                    } else {
                        hasNext[0] = false;
                        return null;
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * The revision state should already be stored in the DB, we are just updated relationships here.
     */
    public void updateRevisionRelationships(int revid, CommonFileRevision revision)  throws DbException {
        // Rewrites the ancestor link index, then sets A_PREDECESSOR from the revision's
        // predecessor key. When the paths match, it also sets the predecessor's A_SUCCESSOR,
        // without the insertion between predecessor and old successor that
        // updateSimpleRelationAttributes does. Finally it runs the branch bookkeeping with the
        // revision's own revid, branch and link.
        try {
            final AncestorLink ancestorLink = revision.getAncestorLink();
            updateAncestorLink(revid, ancestorLink);

            Integer predecessorId = null;

            if (revision.getPredecessor() != null) {
                predecessorId = getRevId(revision.getPredecessor());
                makeEav(revid).updateInt(CommonSchema.RevInfo.A_PREDECESSOR, predecessorId);
                // only add the successor link when the predecessor has the same path
                EavEntityCu preEav = makeEav(predecessorId);
                long prePathId = preEav.getLong(CommonSchema.RevInfo.A_PATHID, -1);
                Path prePath = new Path(stringTables.pathDB.get(prePathId));
                if (prePath.equals(revision.getPath())) {
                    preEav.updateInt(CommonSchema.RevInfo.A_SUCCESSOR, revid);
                }
            }

            updateRevBranchAttributes(revision, revision.getRevID(), revision.getBranch(), revision.getAncestorLink(), predecessorId);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Clears all I_ANCESTORLINK entries of the record, then adds one (ancestor revid, link type
     * value) entry per ancestor. Clearing first makes a repeat call replace the entries instead of
     * adding to them. A null link leaves the record with no ancestor entries.
     */
    private void updateAncestorLink(int revid, AncestorLink link) {
        y cu = y.a();

        try {
            ac db = dbh.get();

            final SimpleIndex ancestorLinkIndex = CommonSchema.RevInfoIndexes.I_ANCESTORLINK;

            final y pk = makeEav(revid).getPk();
            ancestorLinkIndex.clear(db, pk);

            if (link != null) {

                for (int arevid : link.getRevids()) {
                    cu.f().b((long) arevid).b((long) link.getType().getValue());
                    ancestorLinkIndex.insert(db, pk, cu);                                    
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            y.c(cu);
        }
    }

    /**
     * updateDead and updateAdded keep the flag and its revid index in step; updateMoved and the
     * later flag setters only write the attribute.
     */
    public void updateDead(int revid, boolean dead) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISDELETED, dead);
            updateBooleanIndex(CommonSchema.E_ISDELETED_TO_REVID, dead, revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateAdded(int revid, boolean added) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISADDED, added);
            updateBooleanIndex(CommonSchema.E_ISADDED_TO_REVID, added, revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateMoved(int revid, boolean move) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISMOVED, move);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * These generic accessors do not check that the record exists; the getters return defaultValue
     * when the attribute is missing.
     */
    public void setLongAttribute(int revid, p attribute, long value) {
        try {
            makeEav(revid).updateLong(attribute, value);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setBooleanAttribute(int revid, p attribute, boolean value) {
        try {
            makeEav(revid).updateBoolean(attribute, value);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public long getLongAttribute(int revid, p attribute, long defaultValue) {
        try {
            return makeEav(revid).getLong(attribute, defaultValue);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean getBooleanAttribute(int revid, p attribute, boolean defaultValue) {
        try {
            return makeEav(revid).getBoolean(attribute, defaultValue);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateModify(int revid, boolean modify) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISMODIFY, modify);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateCopied(int revid, boolean copy) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISCOPIED, copy);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateBinary(int revid, boolean binary) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_ISBINARY, binary);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
    
    public void updateOversize(int revid, boolean oversize) {
        try {
            makeEav(revid).updateBoolean(CommonSchema.RevInfo.A_IS_OVERSIZE, oversize);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Setting type 2 also updates the directory listing for the revision's path through
     * CommonDirInfoDAO.updateToDir. A record without A_PATHID skips that step. Other types change
     * only the attribute.
     */
    public void updateFileType(int revid, int filetype) {
        try {
            EavEntityCu eav = makeEav(revid);
            eav.updateInt(CommonSchema.RevInfo.A_FILETYPE, filetype);
            if( filetype == 2) {
                long pathid = eav.getLong(CommonSchema.RevInfo.A_PATHID, -1);
                if (pathid != -1) {
                    Path path = new Path(stringTables.pathDB.get(pathid));
                    CommonDirInfoDAO diDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
                    diDao.updateToDir(path);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Stores absolute paths, whereas insertNew and updateTmpDiffAddedFile store File.toString(). A
     * null file writes null for that attribute.
     */
    public void updateDiffFiles(int revid, File tmpDiffAddedFile, File tmpDiffRemovedFile) {
        try {
            EavEntityCu eav = makeEav(revid);
            if (tmpDiffAddedFile != null){
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, tmpDiffAddedFile.getAbsolutePath());
            } else {
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, null);
            }
            if (tmpDiffRemovedFile != null){
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, tmpDiffRemovedFile.getAbsolutePath());
            } else {
                eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, null);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Callback for processing items in the revision tree.
     */
    public static interface DirectoryTreeVisitor {

        public void visit(long pathId, long csid) throws DbException;
    }

    /**
     * Visits every path registered under path in E_PARENTPATHS_TO_PATHID, which updateParentPaths
     * writes, and then path itself unless it was already among them. Only paths whose selector
     * lookup succeeds reach the visitor.
     */
    public void visitRevisionTree(Path path, I selectorClass, long selectorValue, DirectoryTreeVisitor v) throws DbException {
        try {
            ac db = dbh.get();
            ag pathids = null;

            long dirId = getPathId(path);
            if (dirId != -1L) {
                pathids = new ag(db, y.a().a(CommonSchema.E_PARENTPATHS_TO_PATHID).b(dirId));
                visitDirectoryTree(pathids, selectorClass, selectorValue, v);
            }

            // include the file too if it's there and not already done
            long fileId = getPathId(path);
            if (fileId != -1L) {
                y cu = y.a().b(fileId);
                // The directory's own rows are checked for the file id so that a path is not
                // visited twice.
                boolean alreadyVisited = pathids != null && pathids.a_(cu);
                if (!alreadyVisited) {
                    visitPathInTree(cu, fileId, selectorClass, selectorValue, v);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }

    }

    /**
     * The first value of each row is a path id, and each one is looked up with the shared scratch
     * key cu2.
     */
    private void visitDirectoryTree(ac pathids, I selectorClass, long selectorValue, DirectoryTreeVisitor v) throws IOException, DbException {
        y cu = y.a();
        y cu2 = y.a();
        while (pathids.d(cu)) {
            long pathId = cu.v(0);
            visitPathInTree(cu2, pathId, selectorClass, selectorValue, v);
        }
    }

    private void visitPathInTree(y cu, long pathId, I selectorClass, long selectorValue, DirectoryTreeVisitor v) throws IOException, DbException {
        ac db = dbh.get();

        // Looks under selectorClass for pathId with selectorValue appended. When db.d reports a
        // row, the value right after the path id goes to the visitor.
        cu.f().a(selectorClass).b(pathId);
        int pl = cu.e();
        cu.b(selectorValue);
        if (db.d(cu, pl)) {
            long csid = cu.v(pl);
            v.visit(pathId, csid);
        }
    }

    /**
     * Maps each revision string stored for the path in E_REVKEY_TO_REVID to its revid, with the
     * same path id, revision, revid layout that getRevId reads. The map is empty when the path has
     * no id.
     */
    public Map<String, Integer> getPathRevisions(Path path) throws DbException {
        ac db = dbh.get();
        Map<String, Integer> result = new HashMap<String, Integer>();
        try {
            long pathId = getPathId(path);
            if (pathId != -1L) {
                y cu = y.a();
                cu.a(CommonSchema.E_REVKEY_TO_REVID);
                cu.b(pathId);
                int pl = cu.e();
                while (db.a(cu, pl)) {
                    String revision = cu.m(pl);
                    int revid = (int) cu.v(cu.n(pl));
                    result.put(revision, revid);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Collects the A_REVIEWIDS of every revision in the changeset. The predicate always rejects,
     * so the whole changeset is walked. The LinkedHashSet drops repeated review ids and keeps
     * first-seen order.
     */
    public Set<Integer> getReviewsForChangeset(final String csid) throws DbException {
        //Set so we only return the review once
        final Set<Integer> reviews = new LinkedHashSet<Integer>();
        final y cu = y.a();
        final ac db = dbh.get();
        searchChangeSetRevids(csid, new Predicate<Integer>() {
            public boolean apply(@Nullable Integer revid) {
                cu.f().a(CommonSchema.RevInfo.ENTITY).b(revid).a(CommonSchema.RevInfo.A_REVIEWIDS);
                int pl = cu.e();
                try {
                    while (db.a(cu, pl)) {
                        final int reviewid = (int) cu.v(pl);
                        reviews.add(reviewid);
                    }
                } catch (IOException e) {
                    throw new DbException(e);
                }
                return false;
            }
        });
        return reviews;
    }



    /**
     * Goes through every revid under the record entity and deletes the attr row of each.
     */
    public void deleteAttribteOnAllRevisions(p attr) throws DbException {
        try {
            ac db = dbh.get();
            ac revs = new J(db, y.a((Object) CommonSchema.RevInfo.ENTITY));
            y cu = y.a();
            y row = y.a();
            while (revs.d(cu)) {
                int revid = (int) cu.v(0);
                row.f().a(CommonSchema.RevInfo.ENTITY).b((long) revid).a(attr);

                db.c((Object) row);
                db.c(row);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Looks up the id without adding it, normalized according to caseSensitive. Callers treat -1
     * as meaning the path is not known.
     */
    public long getPathId(Path path) throws DbException {
        UniqueStringTable table = stringTables.pathDB;
        return getPathId(path, table);
    }

    /**
     * Both overloads use the same lowercasing rule, so an id from addPathId is found again by
     * getPathId.
     */
    public long getPathId(Path path, UniqueStringTable table) throws DbException {
        long pathId;
        if (caseSensitive) {
            pathId = table.find(path.getPath());
        } else {
            pathId = table.find(path.getPath().toLowerCase(Locale.US));
        }
        return pathId;
    }

    public long addPathId(Path path) throws DbException {
        UniqueStringTable table = stringTables.pathDB;
        return addPathId(path, table);
    }

    /**
     * Adds the normalized path when it is missing and returns its id; updateSuffixPaths uses this
     * with suffixDB.
     */
    private long addPathId(Path path, UniqueStringTable table) throws DbException {
        long pathId;
        if (caseSensitive) {
            pathId = table.add(path.getPath());
        } else {
            pathId = table.add(path.getPath().toLowerCase(Locale.US));
        }
        return pathId;
    }

    public String getAuthorOfRevision(int revid) throws DbException {
        EavEntityCu eav = makeEav(revid);
        if (eav == null) {
            return null;
        }
        try {
            // Returns null when the record has no author, although insertNew always stores one.
            return eav.getString(CommonSchema.RevInfo.A_AUTHOR, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns 0 when no A_DATE is stored, the same value orderAndCollapseRevisions uses for a
     * missing date.
     */
    public long getDate(int revid) throws DbException {
        y cu = y.a((Object) CommonSchema.RevInfo.ENTITY).b((long) revid).a(CommonSchema.RevInfo.A_DATE);
        try {
            int valueOffset = cu.e();
            try {
                if (dbh.get().a(cu, valueOffset)) {
                    return cu.v(valueOffset);
                } else {
                    return 0;
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
        } finally {
            cu.b();
        }
    }

    /**
     * Search the ancestor linked revisions of the supplied revision breadth first returning
     * the first revision which satisfies the specified predicate.
     * @param revInfoKey the starter revision
     * @param predicate the search condition
     * @param predecessorFirst include predecessors first.
     * @return the first encountered ancestor which satisfies the predicate.
     */
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, final Predicate<RevInfoKey> predicate, final boolean predecessorFirst) throws DbException {
        // Gives the parents of a key. With predecessorFirst, the predecessor comes first, then the
        // ancestor link revids. Without it, the predecessor is used only when there is no ancestor
        // link. A key that is not known has no parents. For example, predecessor P with link [A,
        // B] gives [P, A, B] or [A, B].
        final Function<RevInfoKey, Collection<RevInfoKey>> ancestorProvider = new Function<RevInfoKey, Collection<RevInfoKey>>(){
            public Collection<RevInfoKey> apply(RevInfoKey from) {
                try {
                    int revid = getRevId(from);
                    if (revid != -1){
                        Collection<RevInfoKey> ancestors = new ArrayList<RevInfoKey>();
                        if (predecessorFirst){
                            addPredecessor(revid, ancestors);
                        }
                        AncestorLink aLink = getAncestorOf(revid);
                        if (aLink == null || aLink.getRevids().isEmpty()){
                            if (!predecessorFirst){
                                addPredecessor(revid, ancestors);
                            }
                            return ancestors;
                        }
                        else {
                            for (int i=0; i < aLink.getRevids().size(); i++){
                                ancestors.add(getKey(aLink.getRevids().getInt(i)));
                            }
                            return ancestors;
                        }
                    } else {
                        return Collections.emptyList();
                    }

                } catch (IOException e) {
                    throw new DbException(e);
                }
            }
        };

        // The search is seeded with the parents of the start key, so the start key itself is not
        // among the first nodes tested by predicate.
        GraphIterator<RevInfoKey> it = GraphUtils.iterateBreadthFirst(ancestorProvider.apply(revInfoKey), ancestorProvider, Functions.<RevInfoKey>identity());
        while (it.hasNext()){
            RevInfoKey key = it.next();
            if (predicate.apply(key)){
                return key;
            }
        }

        return null;
    }

    /**
     * Skips a missing predecessor and a stored -1, so only resolvable ids reach getKey.
     */
    private void addPredecessor(int revid, Collection<RevInfoKey> ancestors) throws IOException {
        Integer predId = getPredecessorOf(revid);
        if (predId != null && predId != -1){
            ancestors.add(getKey(predId));
        }
    }

}
