/*
 * Stores and reads a repository's changesets as attribute entries keyed by the numeric id that the
 * changeset id string table hands out, plus a separate set of every author seen. store gets that
 * id and writes each attribute through EavEntityCuHelper. load maps a changeset id back to its
 * number and rebuilds the object through the subclass's create. Every listing and branch query
 * starts from getChangeSetIds and then loads changesets one at a time, so its cost grows with the
 * number stored.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.ListIterable;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.p;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The changesets of a repository cache, in the order they were stored: (CHANGESET, id, attribute, value...),
 * the id being the changeset id's number in the changeset id table.
 */
public abstract class ChangeSetDAO<F extends FileRevision, C extends ChangeSetImpl<F>> {
    /**
     * Key class for the per-changeset entries; AUTHORS instead holds one entry per author name,
     * apart from any changeset.
     */
    private static final I CHANGESET = new I("changeset");
    private static final I AUTHORS = new I("changeset_authors");
    private static final p A_AUTHOR = new p("author");
    private static final p A_DATE = new p("date");
    private static final p A_COMMENT = new p("comment");
    private static final p A_STATE = new p("state");
    private static final p A_BRANCH = new p("branch");

    private final RepositoryStatus status;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final LicenseEnforcer licenseEnforcer;

    protected ChangeSetDAO(RepositoryStatus status, InfinityDbHandle dbh, CommonStringTables stringTables,
                           LicenseEnforcer licenseEnforcer) {
        this.status = status;
        this.licenseEnforcer = licenseEnforcer;
        this.dbh = dbh;
        this.stringTables = stringTables;
    }

    /** A changeset object of the given id, its fields unset. */
    protected abstract C create(String csid);

    /** Stores a changeset (replacing a stored one of its id); its author must be within the licence. */
    public void store(C cs) throws LicensePolicyException {
        // If this check throws, nothing below runs, so nothing is written.
        licenseEnforcer.validateCommitterLimit(cs.getAuthor(), dbh);
        // Every attribute of this changeset is written under the number returned here; load finds
        // the same number again with find on this table.
        long id = stringTables.changeSetIdDB.add(cs.getId());
        EavEntityCuHelper eav = new EavEntityCuHelper(id);
        // A null author, date or comment is written as DEFAULT_AUTHOR, 0 or the empty string, so
        // load always finds a value; a null date comes back as new Date(0).
        eav.set(A_AUTHOR, y.a().b(cs.getAuthor() == null ? CommonRevInfoDAO.DEFAULT_AUTHOR : cs.getAuthor()));
        eav.set(A_DATE, y.a().b(cs.getDate() == null ? 0 : cs.getDate().getTime()));
        eav.set(A_COMMENT, y.a().b(cs.getComment() == null ? "" : cs.getComment()));
        eav.set(A_STATE, y.a().b(cs.getIndexingState().getValue()));
        try {
            ac db = dbh.get();
            for (String branch : cs.getBranches()) {
                // Each branch is its own entry under the changeset's key; load reads them back
                // with a loop rather than through EavEntityCuHelper.get.
                db.b(eav.pk().a(A_BRANCH).b(branch));
            }
            // Adds the author to the set that getAllAuthors reads, with the same substitution for
            // null as above.
            db.b(y.a().a(AUTHORS).b(cs.getAuthor() == null ? CommonRevInfoDAO.DEFAULT_AUTHOR : cs.getAuthor()));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public C load(String csid) {
        // A null id, or one the table has never seen (find gives -1), yields null without reading
        // the store.
        long id = csid == null ? -1 : stringTables.changeSetIdDB.find(csid);
        if (id == -1) {
            return null;
        }
        try {
            ac db = dbh.get();
            y cu = y.a().a(CHANGESET).b(id);
            // When this check on the (CHANGESET, id) key fails, the changeset counts as not stored
            // and null is returned.
            if (!db.a(cu, 2)) {
                return null;
            }
            C cs = create(csid);
            cs.setRepName(status.getName());
            EavEntityCuHelper eav = new EavEntityCuHelper(id);
            // Each get below throws DbException when its attribute is missing, so a changeset
            // stored without one fails to load rather than loading partly.
            cs.setAuthor(eav.get(A_AUTHOR).m(0));
            cu = y.a().a(CHANGESET).b(id).a(A_BRANCH);
            while (db.a(cu, 3)) {
                cs.addBranch(cu.m(3));
            }
            cs.setDate(new Date(eav.get(A_DATE).v(0)));
            cs.setComment(eav.get(A_COMMENT).m(0));
            cs.setIndexingState(ChangeSetIndexingState.fromValue(eav.get(A_STATE).v(0)));
            return cs;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean exists(String csid) {
        return load(csid) != null;
    }

    public void setIndexingState(String csid, ChangeSetIndexingState state) {
        long id = stringTables.changeSetIdDB.find(csid);
        if (id != -1) {
            new EavEntityCuHelper(id).set(A_STATE, y.a().b(state.getValue()));
        }
    }

    /** The changeset ids, oldest first. */
    public List<String> getChangeSetIds() {
        final List<String> ids = new ArrayList<String>();
        stringTables.changeSetIdDB.visit((id, value) -> ids.add(value), 1);
        return ids;
    }

    public ListIterable<C> getChangeSets() {
        return ListIterable.of(loadAll(getChangeSetIds()));
    }

    /** The changesets from the given one on. */
    public ListIterable<C> getChangeSets(ChangeSet start) {
        List<String> ids = getChangeSetIds();
        // A null start, or one whose id is not listed, starts from the first changeset: indexOf
        // gives -1 and max(0, -1) is 0.
        int from = start == null ? 0 : Math.max(0, ids.indexOf(start.getId()));
        return ListIterable.of(loadAll(ids.subList(from, ids.size())));
    }

    public Iterable<C> getChangeSetsInState(ChangeSetIndexingState state) {
        List<C> result = new ArrayList<C>();
        for (C cs : getChangeSets()) {
            if (cs.getIndexingState() == state) {
                result.add(cs);
            }
        }
        return result;
    }

    public ListIterable<C> getChangeSetsOnBranch(String branch, ChangeSet start) {
        List<C> result = new ArrayList<C>();
        for (C cs : getChangeSets(start)) {
            if (cs.getBranches().contains(branch)) {
                result.add(cs);
            }
        }
        return ListIterable.of(result);
    }

    public C getLatestChangesetOnBranch(String branch) {
        List<C> all = loadAll(getChangeSetIds());
        // Reversed so that the first match is the most recently stored changeset on the branch;
        // the result is null when no changeset carries the branch.
        Collections.reverse(all);
        for (C cs : all) {
            if (cs.getBranches().contains(branch)) {
                return cs;
            }
        }
        return null;
    }

    /** The newest changeset on the branch before csid (or at it when inclusive). */
    public C getLatestChangesetOnBranchUpTo(String branch, String csid, boolean inclusive) {
        C latest = null;
        for (C cs : getChangeSets()) {
            // With inclusive false the loop stops before it considers csid; with true it considers
            // csid and then stops. If csid is never found, the result is the newest changeset on
            // the branch overall.
            boolean at = cs.getId().equals(csid);
            if (at && !inclusive) {
                break;
            }
            if (cs.getBranches().contains(branch)) {
                latest = cs;
            }
            if (at) {
                break;
            }
        }
        return latest;
    }

    public C getNextChangeSet(ChangeSet cs) {
        List<String> ids = getChangeSetIds();
        int i = ids.indexOf(cs.getId());
        // Null when cs is not stored (index -1) or is the last one.
        return i < 0 || i + 1 >= ids.size() ? null : load(ids.get(i + 1));
    }

    public C getPreviousChangeSet(ChangeSet cs) {
        List<String> ids = getChangeSetIds();
        int i = ids.indexOf(cs.getId());
        // i <= 0 covers both an unstored cs (-1) and the first changeset (0).
        return i <= 0 ? null : load(ids.get(i - 1));
    }

    /** The newest changeset on any of the branches. */
    public C getTipChangeSet(Set<String> branches) {
        List<C> all = loadAll(getChangeSetIds());
        Collections.reverse(all);
        for (C cs : all) {
            // Matches when the changeset shares at least one branch with the set; an empty set
            // never matches, so the result is then null.
            if (!Collections.disjoint(cs.getBranches(), branches)) {
                return cs;
            }
        }
        return null;
    }

    /** The ids of up to limit changesets before the start one, newest first, on branches not excluded. */
    public Set<String> getChangeSetAncestors(String startCsId, int limit, Iterable<Branch> excludedBranches,
                                             AtomicReference<String> topmostBranchPointCsId) {
        Set<String> excluded = new TreeSet<String>();
        if (excludedBranches != null) {
            for (Branch branch : excludedBranches) {
                excluded.add(branch.getName());
            }
        }
        List<String> ids = getChangeSetIds();
        Set<String> result = new LinkedHashSet<String>();
        // Starts just before startCsId and walks toward the oldest. An unknown startCsId gives -2,
        // so nothing is returned, and a limit of 0 or less also gives an empty set. The
        // LinkedHashSet keeps the newest-first order.
        for (int i = ids.indexOf(startCsId) - 1; i >= 0 && result.size() < limit; i--) {
            C cs = load(ids.get(i));
            // A changeset is kept unless all its branches are excluded: {a, b} with only a
            // excluded is kept. containsAll is true for an empty branch set, so the isEmpty test
            // is what keeps changesets that have no branch.
            if (!excluded.containsAll(cs.getBranches()) || cs.getBranches().isEmpty()) {
                result.add(cs.getId());
            }
        }
        return result;
    }

    public Set<String> getAllAuthors() {
        Set<String> authors = new TreeSet<String>();
        try {
            y cu = y.a().a(AUTHORS);
            while (dbh.get().a(cu, 1)) {
                authors.add(cu.m(1));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return authors;
    }

    public Set<Tag> getAllTags() {
        final Set<Tag> tags = new TreeSet<Tag>();
        stringTables.tagDB.visit((id, value) -> tags.add(new Tag(value)), 1);
        return tags;
    }

    public Tag getTag(String name) {
        return stringTables.tagDB.find(name) == -1 ? null : new Tag(name);
    }

    /** Counts the changesets in each indexing state into the repository status. */
    public void syncChangeSetCountsPerState() {
        Map<ChangeSetIndexingState, Integer> counts = new EnumMap<ChangeSetIndexingState, Integer>(ChangeSetIndexingState.class);
        for (C cs : getChangeSets()) {
            // States with no changesets get no entry in the map, rather than a zero count.
            counts.merge(cs.getIndexingState(), 1, Integer::sum);
        }
        status.setChangeSetCountsPerState(counts);
    }

    private List<C> loadAll(List<String> ids) {
        List<C> result = new ArrayList<C>(ids.size());
        for (String id : ids) {
            C cs = load(id);
            // Ids whose changeset does not load are skipped, so the result may be shorter than
            // ids.
            if (cs != null) {
                result.add(cs);
            }
        }
        return result;
    }

    /** The single-valued attributes of one changeset. */
    private final class EavEntityCuHelper {
        /**
         * All attributes of one changeset share the prefix (CHANGESET, id); each single value is
         * read or written under (CHANGESET, id, attribute).
         */
        private final long id;

        EavEntityCuHelper(long id) {
            this.id = id;
        }

        y pk() {
            return y.a().a(CHANGESET).b(id);
        }

        void set(p attribute, y value) {
            try {
                y cu = pk().a(attribute);
                int pl = cu.e();
                // IOException is rethrown here as DbException, unlike get, which leaves it to its
                // caller.
                dbh.get().e(cu.a(value, 0), pl);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

        y get(p attribute) throws IOException {
            y cu = pk().a(attribute);
            int pl = cu.e();
            if (!dbh.get().a(cu, pl)) {
                // A missing attribute is an error, not a null; the message names the numeric id
                // and the attribute.
                throw new DbException("Changeset " + id + " has no " + attribute);
            }
            return y.a().a(cu, pl);
        }
    }
}
