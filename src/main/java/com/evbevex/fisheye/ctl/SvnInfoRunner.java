/*
 * Produces SVN log entries for a consumer on a BlockingQueue. The constructor turns the start and
 * end arguments into revisions and checks numeric ones against the repository head.
 * spawnSvnInfoThread then reads the log of that range on a daemon thread. It keeps only the
 * changed paths that have a copy source and queues a message for each revision that has any.
 * SENTINEL is queued in a finally block after the log ends or fails, so a consumer can take
 * messages until it receives that instance.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnConstants;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;

/**
 * Reads the log of a revision range in a thread of its own and queues each revision that copies a path
 * (with only its copied paths), then SENTINEL.
 */
class SvnInfoRunner {
    /**
     * A distinct instance with revision -1 and null paths and properties, marking the end of the
     * stream.
     */
    static final SvnLogMessage SENTINEL = new SvnLogMessage(null, -1, null);

    private final BlockingQueue<SvnLogMessage> queue;
    private final SvnRepositoryInfo repositoryInfo;
    private final SvnThrottledClient client;
    private final Revision start;
    private final Revision end;

    SvnInfoRunner(BlockingQueue<SvnLogMessage> queue, SvnRepositoryInfo repositoryInfo, SvnThrottledClient client,
                  String startRevision, String endRevision) throws VerifySvnSymbolicRules.UserReportableException {
        this.queue = queue;
        this.repositoryInfo = repositoryInfo;
        this.client = client;
        // Null or "START" means the start revision from repositoryInfo. Resolving a number needs
        // client and repositoryInfo, which is why they are assigned above.
        this.start = startRevision == null || "START".equals(startRevision)
                ? Revision.getInstance(repositoryInfo.getStartRev()) : number(startRevision, "start");
        // Null or "HEAD" becomes the symbolic head revision, which is not checked against the
        // repository.
        this.end = endRevision == null || "HEAD".equals(endRevision) ? Revision.HEAD : number(endRevision, "end");
    }

    /** A revision of the range, which the repository must hold. */
    private Revision number(String revision, String which) throws VerifySvnSymbolicRules.UserReportableException {
        long number;
        try {
            // For example, "abc" as the start gives "Invalid start revision: abc". "500" as the
            // end with a head of 420 gives "No such end revision 500: the repository's head
            // revision is 420".
            number = Long.parseLong(revision);
        } catch (NumberFormatException e) {
            throw new VerifySvnSymbolicRules.UserReportableException("Invalid " + which + " revision: " + revision);
        }
        try {
            long head = client.getHeadRevision(repositoryInfo.getRepositoryURL());
            if (number > head) {
                throw new VerifySvnSymbolicRules.UserReportableException("No such " + which + " revision " + number
                        + ": the repository's head revision is " + head);
            }
        } catch (RepositoryClientException e) {
            throw new VerifySvnSymbolicRules.UserReportableException(e.getMessage());
        }
        return Revision.getInstance(number);
    }

    void spawnSvnInfoThread() {
        Thread thread = new Thread(this::run, "svn-info-" + repositoryInfo.getName());
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            client.logMessages(repositoryInfo.getRepositoryURL(), Revision.HEAD,
                    Collections.singletonList(new RevisionRange(start, end)), false, true, false,
                    SvnConstants.STD_REVPROPS, 0L, (changePaths, revision, revProps, hasChildren) -> {
                        Set<ChangePath> copies = new HashSet<ChangePath>();
                        for (ChangePath changePath : changePaths) {
                            if (changePath.getCopySrcPath() != null) {
                                copies.add(changePath);
                            }
                        }
                        // Revisions with no copied path are not queued at all.
                        if (!copies.isEmpty()) {
                            put(new SvnLogMessage(copies, revision, revProps));
                        }
                    });
        } catch (Exception e) {
            // The error is logged, not rethrown, so the consumer learns of it only through the
            // stream ending with SENTINEL.
            APP_LOG.error("Reading the log of " + repositoryInfo.getRepositoryURL() + " failed: " + e.getMessage(), e);
        } finally {
            put(SENTINEL);
        }
    }

    private void put(SvnLogMessage message) {
        try {
            queue.put(message);
        } catch (InterruptedException e) {
            // put blocks while the queue is full; on interrupt, the thread's flag is restored
            // before the failure is thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
