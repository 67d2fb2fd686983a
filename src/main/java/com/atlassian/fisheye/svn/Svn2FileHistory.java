package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;

import com.google.common.collect.TreeMultimap;

/**
 * The history of a path of an SVN repository, by revision number.
 */
public class Svn2FileHistory extends SortedMapFileHistory {
    private final SvnLogicalPathMatcher matcher;

    /**
     * Revisions are keyed by SVN revision number, and the multimap lets one number hold several
     * file revisions. The matcher is kept alongside the history.
     */
    public Svn2FileHistory(SvnLogicalPathMatcher matcher, Path path, TreeMultimap<Long, FileRevision> revisions) {
        super(path, revisions);
        this.matcher = matcher;
    }
}
