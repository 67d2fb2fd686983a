/*
 * Scans every changeset id of the cache in turn, loads each changeset and filters it in memory,
 * collecting matches until the limit is reached; no index is used.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the changesets of a cache that match a search, newest or oldest first.
 */
public class RecentChangesSearcher2 {
    private final RevisionCache cache;

    public RecentChangesSearcher2(RevisionCache cache) {
        this.cache = cache;
    }

    public List<ChangeSet> findRecentChangeSets(RecentChangesParams2 params) throws DbException {
        // Copied so that reversing never reorders the cache's own list. Direction 0 walks the ids
        // in reverse of the order the cache returns them; any other value keeps that order.
        List<String> ids = new ArrayList<String>(cache.getChangeSetIds());
        if (params.getSearchDirection() == 0) {
            Collections.reverse(ids);
        }
        List<ChangeSet> result = new ArrayList<ChangeSet>();
        for (String id : ids) {
            ChangeSet cs = cache.getChangeSet(id);
            if (cs != null && matches(cs, params)) {
                result.add(cs);
                // A limit of zero or less means no limit; with a limit of 2, the scan stops right
                // after the second match.
                if (params.getMaxReturn() > 0 && result.size() >= params.getMaxReturn()) {
                    break;
                }
            }
        }
        return result;
    }

    private static boolean matches(ChangeSet cs, RecentChangesParams2 params) {
        String author = cs.getAuthor();
        // A null author never equals a set compulsory committer, so such changesets are dropped.
        if (params.getCompulsoryCommitter() != null && !params.getCompulsoryCommitter().equals(author)) {
            return false;
        }
        // An empty collection applies no committer filter.
        if (!params.getAnyCommitters().isEmpty() && !params.getAnyCommitters().contains(author)) {
            return false;
        }
        long date = cs.getDate().getTime();
        // Both bounds are inclusive and in milliseconds, so a date equal to the max still matches.
        if ((params.getMinDate() != null && date < params.getMinDate()) || (params.getMaxDate() != null && date > params.getMaxDate())) {
            return false;
        }
        // A root base path accepts the changeset without looking at its revisions.
        if (params.getBasePath().isRoot()) {
            return true;
        }
        for (FileRevision revision : cs.getRevisions()) {
            if (params.getBasePath().isAncestor(revision.getPath())) {
                return true;
            }
        }
        return false;
    }
}
