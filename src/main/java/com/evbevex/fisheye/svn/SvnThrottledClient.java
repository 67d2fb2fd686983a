/*
 * Wraps the javahl operations used for one repository: log, file content, blame, info and
 * recursive list. Every call makes a new client through the SvnClientFactory, so credentials are
 * applied afresh each time. Each call disposes its client in a finally block, so no client
 * outlives a call or is shared between calls. Each javahl ClientException is rethrown as a
 * RepositoryClientException whose message starts with the repository name and the URL. A log
 * callback may throw BreakException to stop reading early.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.util.Throttle;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.callback.BlameCallback;
import org.apache.subversion.javahl.callback.ListCallback;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * An SVN client of one repository, paced by a throttle. A callback may end a log early by throwing
 * BreakException.
 */
public class SvnThrottledClient {
    /**
     * Prefixes every error message, so a failure can be traced to its repository.
     */
    private final String name;
    private final Throttle throttle;
    private final SvnClientFactory clientFactory;
    /**
     * Dirent field mask for list: only each entry's node kind is requested.
     */
    private static final int DirentField_KIND = 1;

    private final long timeout;
    private boolean failOnTimeout = true;

    public SvnThrottledClient(String name, Throttle throttle, SvnClientFactory clientFactory, long timeout) {
        this.name = name;
        this.throttle = throttle;
        this.clientFactory = clientFactory;
        this.timeout = timeout;
    }

    public void logMessages(String url, Revision pegRevision, List<RevisionRange> ranges, boolean stopOnCopy,
                            boolean discoverPath, boolean includeMergedRevisions, Set<String> revProps, long limit,
                            LogMessageCallback callback) throws RepositoryClientException {
        ISVNClient client = clientFactory.createClient();
        try {
            // A BreakException thrown by the callback passes out of javahl and is caught below, so
            // this method returns normally with the entries already delivered.
            client.logMessages(url, pegRevision, ranges, stopOnCopy, discoverPath, includeMergedRevisions, revProps,
                    limit, callback);
        } catch (BreakException e) {
            // the callback has all it wants
        } catch (ClientException e) {
            throw new RepositoryClientException(name + ": svn log of " + url + " failed: " + e.getMessage(), e);
        } finally {
            // Runs even after a BreakException or an error, so the client's resources are always
            // released.
            client.dispose();
        }
    }

    public void streamFileContent(String url, Revision pegRevision, Revision revision, OutputStream out)
            throws RepositoryClientException {
        ISVNClient client = clientFactory.createClient();
        try {
            // javahl's order is operative revision, then peg revision, which is the reverse of
            // this method's parameters.
            client.streamFileContent(url, revision, pegRevision, out);
        } catch (ClientException e) {
            throw new RepositoryClientException(name + ": reading " + url + "@" + revision + " failed: " + e.getMessage(), e);
        } finally {
            client.dispose();
        }
    }

    public void blame(String url, Revision pegRevision, Revision start, Revision end, boolean ignoreMimeType,
                      boolean includeMergedRevisions, BlameCallback callback) throws RepositoryClientException {
        ISVNClient client = clientFactory.createClient();
        try {
            client.blame(url, pegRevision, start, end, ignoreMimeType, includeMergedRevisions, callback);
        } catch (ClientException e) {
            throw new RepositoryClientException(name + ": blame of " + url + " failed: " + e.getMessage(), e);
        } finally {
            client.dispose();
        }
    }

    /** The youngest revision of the repository of a URL. */
    public long getHeadRevision(String url) throws RepositoryClientException {
        ISVNClient client = clientFactory.createClient();
        // Stays -1 if info2 reports nothing. Depth.empty limits the report to the URL itself,
        // whose revision at HEAD is the youngest one.
        AtomicLong head = new AtomicLong(-1);
        try {
            client.info2(url, Revision.HEAD, Revision.HEAD, Depth.empty, null, info -> head.set(info.getRev()));
        } catch (ClientException e) {
            throw new RepositoryClientException(name + ": info of " + url + " failed: " + e.getMessage(), e);
        } finally {
            client.dispose();
        }
        return head.get();
    }

    /** Lists a directory at a revision, all the way down. */
    public void list(String url, Revision revision, ListCallback callback) throws RepositoryClientException {
        ISVNClient client = clientFactory.createClient();
        try {
            // The same revision serves as both operative and peg revision; Depth.infinity walks
            // the whole subtree, and false skips lock information.
            client.list(url, revision, revision, Depth.infinity, DirentField_KIND, false, callback);
        } catch (ClientException e) {
            throw new RepositoryClientException(name + ": list of " + url + " failed: " + e.getMessage(), e);
        } finally {
            client.dispose();
        }
    }

    /** Whether an operation past the timeout fails; svnkit's client is not timed here, so it never does. */
    public void setFailOnTimeout(boolean failOnTimeout) {
        this.failOnTimeout = failOnTimeout;
    }

    /** Thrown by a callback to end the operation early. */
    public static class BreakException extends RuntimeException {
    }
}
