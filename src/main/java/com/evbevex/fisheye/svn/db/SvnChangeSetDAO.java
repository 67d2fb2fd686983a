package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.svn.SvnChangeSet;

import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The changesets of an SVN repository cache: one per revision, its id the revision number.
 */
public class SvnChangeSetDAO extends CommonChangeSetDAO<SvnRevInfo, SvnChangeSet, SvnStringTables> {
    private final SvnRevInfoDAO fileRevisionDAO;

    public SvnChangeSetDAO(RepositoryStatus status, InfinityDbHandle dbh, SvnStringTables stringTables,
                           SvnRevInfoDAO fileRevisionDAO, LicenseEnforcer licenseEnforcer) {
        super(status, dbh, stringTables, licenseEnforcer);
        this.fileRevisionDAO = fileRevisionDAO;
    }

    @Override
    protected SvnChangeSet create(String csid) {
        // The csid must be a decimal revision number; Long.parseLong throws NumberFormatException
        // otherwise.
        return new SvnChangeSet(Long.parseLong(csid), this, fileRevisionDAO);
    }

    public SvnChangeSet getChangeSet(String csid) {
        return load(csid);
    }

    /** The revision before, the one parent of an SVN revision. */
    @Override
    public List<String> loadParentIds(String csid) {
        // Revisions missing from the store are skipped, so the parent is the nearest stored
        // revision below, not always csid - 1: with 3, 5 and 9 stored, the parent of 9 is 5.
        long previous = getPreviousCsid(Long.parseLong(csid));
        return previous == -1 ? Collections.<String>emptyList() : Collections.singletonList(Long.toString(previous));
    }

    /** The newest revision number stored, or -1. */
    public long getLastCsid() {
        long last = -1;
        // Scans every stored id, so this is linear in the number of changesets; an empty store
        // gives -1.
        for (String id : getChangeSetIds()) {
            last = Math.max(last, Long.parseLong(id));
        }
        return last;
    }

    /** The stored revision number before csid, or -1. */
    public long getPreviousCsid(long csid) {
        long previous = -1;
        for (String id : getChangeSetIds()) {
            long c = Long.parseLong(id);
            if (c < csid) {
                previous = Math.max(previous, c);
            }
        }
        return previous;
    }

    public boolean isIndexed(int csid) {
        // Ids are stored as decimal strings, so the int is turned into the same form for the
        // lookup.
        return exists(Integer.toString(csid));
    }

    /** Up to limit stored revision numbers from end downwards (end included when inclusive), largest first. */
    public SortedSet<Long> getSvnChangeSetIdsWithLimit(long end, long limit, boolean inclusive) {
        // Reverse order puts the largest first, so last() is the smallest and trimming drops the
        // oldest.
        SortedSet<Long> ids = new TreeSet<Long>(Collections.reverseOrder());
        for (String id : getChangeSetIds()) {
            long c = Long.parseLong(id);
            if (c < end || inclusive && c == end) {
                ids.add(c);
            }
        }
        // E.g. 1..10 stored, end 8, inclusive, limit 3 gives 8, 7, 6. A limit of 0 or less leaves
        // an empty set.
        while (ids.size() > limit) {
            ids.remove(ids.last());
        }
        return ids;
    }

    /** The revision numbers stored from start to end. */
    public LongSortedSet getSvnChangeSetIds(long start, long end) {
        LongSortedSet ids = new LongAVLTreeSet();
        for (String id : getChangeSetIds()) {
            long csid = Long.parseLong(id);
            // Both bounds inclusive; start greater than end gives an empty set.
            if (csid >= start && csid <= end) {
                ids.add(csid);
            }
        }
        return ids;
    }
}
