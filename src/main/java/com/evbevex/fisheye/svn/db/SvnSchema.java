package com.evbevex.fisheye.svn.db;

import com.evbevex.obfuscate.idb.I;

/**
 * The SVN part of a cache store's layout: logical paths (the path within a trunk, branch or tag).
 */
public class SvnSchema {
    /** The logical path table's (path, id) items (SvnStringTables.logicalPathDB). */
    public static final I E_LOGICAL_PATHS = new I("logicalpath.s2i");
    /** (class, logical path id, csid, revid). */
    public static final I E_LOGICALPATH_TO_REVID = new I("logicalpath_to_revid");
    /** (class, logical parent path id, revid) for each directory above a revision's logical path. */
    public static final I I_LOGICALPARENTPATHS_TO_REVID = new I("logicalparentpaths_to_revid");
}
