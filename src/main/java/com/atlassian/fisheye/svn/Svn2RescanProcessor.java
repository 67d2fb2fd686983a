/*
 * Refreshes the revision properties of stored changesets in a revision range and reindexes them.
 * updateChangesets fetches the log with the standard revision properties for start to end, using a
 * client borrowed from the pool. Under the cache's write lock it then copies author, comment and
 * date into each changeset the store already holds. Finally it reindexes the changed ones through
 * the cross-repository Lucene connection.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.csindex.BranchCrossRepoIndexer;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.PathCrossRepoIndexer;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnConstants;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.obfuscate.idb.ac;

import java.util.ArrayList;
import java.util.List;

import org.apache.subversion.javahl.types.Revision;

/**
 * Reads the author, date and comment of stored revisions again (revision properties can change) and
 * indexes those changesets again.
 */
public class Svn2RescanProcessor {
    private final Svn2Cache cache;
    private final Svn2ClientPool clientPool;
    private final SvnRepositoryInfo repositoryInfo;
    private final ChangesetIndexer changesetIndexer;
    private final RepositoryStatus status;

    public Svn2RescanProcessor(Svn2Cache cache, Svn2ClientPool clientPool, SvnRepositoryInfo repositoryInfo,
                               CommonIndexer indexer, ChangesetIndexer changesetIndexer,
                               PathCrossRepoIndexer pathIndexer, BranchCrossRepoIndexer branchIndexer,
                               RepositoryStatus status) {
        this.cache = cache;
        this.clientPool = clientPool;
        this.repositoryInfo = repositoryInfo;
        this.changesetIndexer = changesetIndexer;
        this.status = status;
    }

    public String updateChangesets(long start, long end) throws RepositoryClientException {
        // The log is gathered into memory first, and the client goes back to the pool in finally
        // before any database work. This keeps the pooled client free during the write lock and
        // returns it even when the log call throws.
        final List<SvnLogMessage> messages = new ArrayList<SvnLogMessage>();
        SvnThrottledClient client = clientPool.allocateClient();
        try {
            client.logMessages(repositoryInfo.getRepositoryURL(), Revision.HEAD,
                    Svn2Utils.createRevisionRange(Revision.getInstance(start), Revision.getInstance(end)), false, false,
                    false, SvnConstants.STD_REVPROPS, 0L,
                    (changePaths, revision, revProps, hasChildren) -> messages.add(new SvnLogMessage(null, revision, revProps)));
        } finally {
            clientPool.returnClient(client);
        }
        final List<String> updated = new ArrayList<String>();
        cache.withDbWriteLock(100, new DbTask<Void>() {
            public Void perform(ac db) {
                for (SvnLogMessage message : messages) {
                    // A revision in the log with no stored changeset loads as null and is skipped,
                    // so only changesets already scanned are changed and counted.
                    SvnChangeSet cs = cache.getChangeSetDAO().load(message.getRevision());
                    if (cs != null) {
                        cs.setAuthor(message.getAuthor());
                        cs.setComment(message.getMessage());
                        cs.setDate(message.getDate());
                        try {
                            cache.getChangeSetDAO().store(cs);
                        } catch (LicensePolicyException e) {
                            throw new RuntimeWrappedException(e);
                        }
                        updated.add(cs.getId());
                    }
                }
                return null;
            }
        });
        // Only the ids actually stored are reindexed; when none were updated an empty list is
        // passed.
        changesetIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(), cache, updated, status, true,
                null, false);
        // For example "Updated 3 changesets from 10 to 20." The bounds are the requested ones, not
        // the revisions found.
        return "Updated " + updated.size() + " changesets from " + start + " to " + end + ".";
    }
}
