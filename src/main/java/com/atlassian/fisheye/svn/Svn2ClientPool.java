/*
 * Each allocateClient call builds a new throttled client from the repository name, throttle,
 * client factory and timeout given at construction, so no clients are kept between calls. The
 * single IndexingStats object is created with the pool and shared by every caller of
 * getIndexingStats.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.util.IndexingStats;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.util.Throttle;

/**
 * Hands out the SVN clients of one repository (each makes a javahl client per operation, so they can be
 * shared).
 */
public class Svn2ClientPool {
    private final String name;
    private final Throttle throttle;
    private final SvnClientFactory clientFactory;
    private final long timeout;
    private final IndexingStats indexingStats = new IndexingStats();

    public Svn2ClientPool(String name, Throttle throttle, SvnClientFactory clientFactory, long timeout) {
        this.name = name;
        this.throttle = throttle;
        this.clientFactory = clientFactory;
        this.timeout = timeout;
    }

    public SvnThrottledClient allocateClient() {
        return new SvnThrottledClient(name, throttle, clientFactory, timeout);
    }

    public void returnClient(SvnThrottledClient client) {
    }

    public IndexingStats getIndexingStats() {
        return indexingStats;
    }
}
