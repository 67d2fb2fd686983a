/*
 * Names every entry class and attribute that the common cache code reads and writes: revision
 * attributes under RevInfo, directory listing attributes under DirInfo, and the E_ classes that
 * index revisions by one value. RevInfoIndexes ties five of those indexes to the revision
 * attribute each is built from. CommonQuery3Helper and CommonDirInfoDAO refer to these constants
 * rather than to their name strings.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.SimpleIndex;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.p;

/**
 * The layout of a repository cache's store: the entity classes and attributes of revisions and directories,
 * and the index classes (E_X_TO_REVID items are (class, x..., revid)).
 */
public class CommonSchema {
    /**
     * CommonQuery3Helper queries E_ISDELETED_TO_REVID and E_HEAD_IN_ANY_BRANCH_REVIDS with no term
     * at all and the branch indexes with a plain branch string, while path and tag terms are
     * paired with their string table names.
     */
    public static final I E_ANCESTORLINK_TO_REVID = new I("ancestorlink_to_revid");
    public static final I E_AUTHOR_TO_REVID = new I("author_to_revid");
    public static final I E_BLAMESPANS = new I("blamespans");
    public static final I E_BP_ON_BRANCH_TO_REVID = new I("bp_on_branch_to_revid");
    public static final I E_BRANCH_WITH_ADDS_TO_REVID = new I("branch_with_adds_to_revid");
    public static final I E_BRANCH_WITH_DELETES_TO_REVID = new I("branch_with_deletes_to_revid");
    public static final I E_COMMENT_TO_REVID = new I("comment_to_revid");
    public static final I E_CSID_TO_REVID = new I("csid_to_revid");
    public static final I E_CSID_TO_REV_COUNT = new I("csid_to_rev_count");
    public static final I E_DATE_TO_REVID = new I("date_to_revid");
    public static final I E_DIFFHUNKS = new I("diffhunks");
    public static final I E_FULLDIR_TO_REVID = new I("fulldir_to_revid");
    public static final I E_HEAD_IN_ANY_BRANCH_REVIDS = new I("head_in_any_branch_revids");
    public static final I E_HEAD_IN_BRANCH_TO_REVID = new I("head_in_branch_to_revid");
    public static final I E_ISADDED_TO_REVID = new I("isadded_to_revid");
    public static final I E_ISDELETED_TO_REVID = new I("isdeleted_to_revid");
    public static final I E_LCFILENAMEID_TO_REVID = new I("lcfilenameid_to_revid");
    /**
     * Branch membership is split between these two classes; a query asking whether a revision is
     * on a branch has to consult both.
     */
    public static final I E_MOD_ON_BRANCH_TO_REVID = new I("mod_on_branch_to_revid");
    public static final I E_PARENTPATHS_TO_PATHID = new I("parentpaths_to_pathid");
    public static final I E_PARENTPATHS_TO_REVID = new I("parentpaths_to_revid");
    public static final I E_PATH_ID_TO_REVID = new I("path_id_to_revid");
    public static final I E_REVID_TO_HEAD_IN_BRANCHES = new I("revid_to_head_in_branches");
    public static final I E_REVKEY_TO_REVID = new I("revkey_to_revid");
    public static final I E_SUFFIXPATHS_TO_PATHID = new I("suffixpaths_to_pathid");
    public static final I E_TAG_TO_REVID = new I("tag_to_revid");
    public static final I E_UNMOD_ON_BRANCH_TO_REVID = new I("unmod_on_branch_to_revid");

    /** A file revision: (ENTITY, revid, attribute, value...). */
    public static class RevInfo {
        /**
         * Every attribute value of one revision sits under (ENTITY, revid, attribute), the revid
         * being the same number the E_X_TO_REVID items end with.
         */
        public static final I ENTITY = new I("revinfo");
        public static final p A_ANCESTOR_LINK = new p("ancestor_link");
        public static final p A_AUTHOR = new p("author");
        public static final p A_BRANCH = new p("branch");
        public static final p A_BRANCH_POINTS = new p("branch_points");
        public static final p A_COMMENT_ID = new p("comment_id");
        public static final p A_CSID = new p("csid");
        public static final p A_DATE = new p("date");
        public static final p A_FILETYPE = new p("filetype");
        public static final p A_FULLDIR = new p("fulldir");
        public static final p A_ISADDED = new p("isadded");
        public static final p A_ISBINARY = new p("isbinary");
        public static final p A_ISCOPIED = new p("iscopied");
        public static final p A_ISDELETED = new p("isdeleted");
        public static final p A_ISMODIFY = new p("ismodify");
        public static final p A_ISMOVED = new p("ismoved");
        public static final p A_ISTRUNKLIKE = new p("istrunklike");
        public static final p A_IS_OVERSIZE = new p("is_oversize");
        public static final p A_LINECOUNT_STATE = new p("linecount_state");
        public static final p A_LINEDATA = new p("linedata");
        public static final p A_PATHID = new p("pathid");
        /**
         * Holds the revision's link to the one before it, which CommonFileRevisionInput supplies
         * as a RevInfoKey.
         */
        public static final p A_PREDECESSOR = new p("predecessor");
        public static final p A_REVIEWIDS = new p("reviewids");
        public static final p A_REVKEY = new p("revkey");
        public static final p A_SUCCESSOR = new p("successor");
        public static final p A_TAGS = new p("tags");
        public static final p A_TMP_DIFF_ADDED_FILE = new p("tmp_diff_added_file");
        public static final p A_TMP_DIFF_REMOVED_FILE = new p("tmp_diff_removed_file");
    }

    /** The indexed attributes of a revision. */
    public static class RevInfoIndexes {
        /**
         * Each SimpleIndex pairs an index class with the revision attribute its terms come from:
         * I_DATE pairs E_DATE_TO_REVID with A_DATE. I_COMMENT uses A_COMMENT_ID, the comment's id
         * rather than its text.
         */
        public static final SimpleIndex I_REVKEY = new SimpleIndex(E_REVKEY_TO_REVID, RevInfo.A_REVKEY);
        public static final SimpleIndex I_DATE = new SimpleIndex(E_DATE_TO_REVID, RevInfo.A_DATE);
        public static final SimpleIndex I_COMMENT = new SimpleIndex(E_COMMENT_TO_REVID, RevInfo.A_COMMENT_ID);
        public static final SimpleIndex I_CSID = new SimpleIndex(E_CSID_TO_REVID, RevInfo.A_CSID);
        public static final SimpleIndex I_ANCESTORLINK = new SimpleIndex(E_ANCESTORLINK_TO_REVID, RevInfo.A_ANCESTOR_LINK);
    }

    /** A directory: (ENTITY, pathid, attribute, value...). */
    public static class DirInfo {
        /**
         * Shares its simple name with the DirInfo result class in the rep package, so
         * CommonDirInfoDAO always writes this one as CommonSchema.DirInfo.
         */
        public static final I ENTITY = new I("dirinfo");
        public static final p A_SUBTREE_DATERANGE = new p("subtree_daterange");
        /**
         * A_FILE and A_DIR say whether a name under a directory is a file or a subdirectory;
         * updateToDir lists a former file under A_DIR.
         */
        public static final p A_FILE = new p("file");
        public static final p A_DIR = new p("dir");
    }
}
