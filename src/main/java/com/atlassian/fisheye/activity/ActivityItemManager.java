/*
 * Searches one repository's revision cache for commits. findActivityItems walks every changeset id
 * and keeps those that matches accepts by date range and path, wrapping each in a CommitItem. It
 * then sorts them newest first and caps the list at the requested size. Failures never escape: a
 * missing cache, a passed deadline or an exception thrown during the walk is added to the returned
 * exceptions, beside whatever items were found.
 */
package com.atlassian.fisheye.activity;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.ChangeSetHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Finds activity: the commits of a repository's cache that touch a path, between two dates, newest first.
 */
public class ActivityItemManager {
    private final RepositoryManager repositoryManager;

    public ActivityItemManager(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal principal, ActivitySearchMonitor monitor) {
        List<ActivityItem> items = new ArrayList<>();
        List<Exception> exceptions = new ArrayList<>();
        RepositoryHandle handle = repositoryManager.getRepository(params.getRepository());
        RevisionCache<?> cache = handle == null ? null : handle.getRevisionCache();
        if (cache == null) {
            exceptions.add(new IllegalStateException("Repository " + params.getRepository() + " is not running"));
            return new ActivityItemList(items, exceptions);
        }
        // The deadline is fixed once, before the walk. Each changeset checks the clock against it,
        // and on timeout the items found so far are still returned.
        long deadline = monitor.deadline();
        try {
            for (String csid : cache.getChangeSetIds()) {
                if (System.currentTimeMillis() > deadline) {
                    exceptions.add(new IllegalStateException("Activity search timed out"));
                    break;
                }
                ChangeSet cs = cache.getChangeSet(csid);
                if (cs != null && matches(cs, params)) {
                    // Only ChangeSetImpl instances get the cache's repository name set; other
                    // ChangeSet types are wrapped as they are.
                    if (cs instanceof ChangeSetImpl) {
                        ((ChangeSetImpl<?>) cs).setRepName(cache.getRepositoryName());
                    }
                    items.add(new CommitItem(cs));
                }
            }
        } catch (Exception e) {
            exceptions.add(e);
        }
        items.sort(Comparator.comparing(ActivityItem::getDate).reversed());
        // Capping follows the sort so the newest survive: with 250 matches and maxItems 100, the
        // first 100 of the sorted list are kept as a subList view.
        return new ActivityItemList(items.size() > params.getMaxItems() ? items.subList(0, params.getMaxItems()) : items, exceptions);
    }

    private static boolean matches(ChangeSet cs, ActivityItemSearchParams params) {
        Date date = cs.getDate();
        // Both bounds are inclusive and a null bound is open: a commit dated exactly at minDate
        // passes, since before() is false for equal dates.
        if (params.getMinDate() != null && date.before(params.getMinDate())
                || params.getMaxDate() != null && date.after(params.getMaxDate())) {
            return false;
        }
        // A null or root path accepts any changeset with at least one revision; a changeset with
        // no revisions never matches.
        for (FileRevision revision : cs.getRevisions()) {
            if (params.getPath() == null || params.getPath().isRoot() || params.getPath().equals(revision.getPath())
                    || params.getPath().isAncestor(revision.getPath())) {
                return true;
            }
        }
        return false;
    }

    /** A commit as an activity item. */
    private static class CommitItem implements ActivityItem, ChangeSetHolder {
        private final ChangeSet changeset;

        CommitItem(ChangeSet changeset) {
            this.changeset = changeset;
        }

        public Date getDate() {
            return changeset.getDate();
        }

        public ChangeSet getChangeset() {
            return changeset;
        }
    }
}
