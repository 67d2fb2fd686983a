/*
 * Answers the scanner's questions about one SVN repository through a throttled client bound to the
 * repository URL: the HEAD revision, whether the repository is empty, and which revisions appear
 * in its log from a given start. Each call goes straight to SVN and nothing is kept between calls.
 * The status is consulted only while walking the log in getChangesetIds, so a stop request can
 * break off a long walk.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.subversion.javahl.types.Revision;

/**
 * What the scanner asks SVN about a repository: its latest and first revisions and the revisions that
 * changed its base path.
 */
public class Svn2RepositoryClient {
    private final SvnRepositoryInfo repositoryInfo;
    private final RepositoryStatus status;
    private final SvnThrottledClient client;

    public Svn2RepositoryClient(SvnRepositoryInfo repositoryInfo, RepositoryStatus status, SvnThrottledClient client) {
        this.repositoryInfo = repositoryInfo;
        this.status = status;
        this.client = client;
    }

    public long getLatestRevision() throws RepositoryClientException {
        return client.getHeadRevision(repositoryInfo.getRepositoryURL());
    }

    public boolean isEmptyRepo() throws RepositoryClientException {
        // A repository whose HEAD is 0 has had no commits, because any commit makes HEAD at least
        // 1.
        return getLatestRevision() == 0;
    }

    /** The revisions from start to HEAD that changed the repository's base path. */
    public SortedIntSet getChangesetIds(long start) throws RepositoryClientException {
        final SortedIntSet ids = new SegmentedIntSet();
        long latest = getLatestRevision();
        // A start past HEAD, for example start 11 with HEAD 10, returns the empty set without
        // asking for a log whose range would run backwards.
        if (start > latest) {
            return ids;
        }
        // Negative starts are clamped to 0. Each log entry checks for a stop request, so a stop
        // throws out of logMessages and the partly filled set is never returned.
        client.logMessages(repositoryInfo.getRepositoryURL(), Revision.HEAD,
                Svn2Utils.createRevisionRange(Revision.getInstance(Math.max(start, 0)), Revision.HEAD), false, false,
                false, Collections.<String>emptySet(), 0L, (changePaths, revision, revProps, hasChildren) -> {
                    status.throwOnStopRequested();
                    // Revision 0 is skipped, so the set holds only commits; the set stores ints,
                    // so each revision is cast down.
                    if (revision > 0) {
                        ids.set((int) revision);
                    }
                });
        return ids;
    }

    /** The first revision that changed the repository's base path (0 when none did). */
    public long getFirstRevision() throws RepositoryClientException {
        // 0 doubles as "not found yet": the first entry above revision 0 is kept and later ones
        // are ignored, so the result relies on the log listing entries from 0 upwards. The
        // AtomicLong gives the lambda a mutable holder.
        final AtomicLong first = new AtomicLong(0);
        client.logMessages(repositoryInfo.getRepositoryURL(), Revision.HEAD,
                Svn2Utils.createRevisionRange(Revision.getInstance(0), Revision.HEAD), false, false, false,
                Collections.<String>emptySet(), 0L, (changePaths, revision, revProps, hasChildren) -> {
                    if (first.get() == 0 && revision > 0) {
                        first.set(revision);
                    }
                });
        return first.get();
    }
}
