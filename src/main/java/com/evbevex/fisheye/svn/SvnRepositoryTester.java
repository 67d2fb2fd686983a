/*
 * Checks a repository by asking for the head revision of its base URL (the configured url plus
 * path), and reports any client failure as a ConfigException that names the URL and the cause.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.RepositoryClientException;

/**
 * Checks that a repository can be read.
 */
public class SvnRepositoryTester {
    private final SvnThrottledClient client;
    private final SvnRepositoryInfo repositoryInfo;

    public SvnRepositoryTester(SvnThrottledClient client, SvnRepositoryInfo repositoryInfo, String accessKey) {
        this.client = client;
        this.repositoryInfo = repositoryInfo;
    }

    public void testConnection() throws ConfigException {
        try {
            // Only success matters; the revision number read is discarded.
            client.getHeadRevision(repositoryInfo.getRepositoryURL());
        } catch (RepositoryClientException e) {
            throw new ConfigException("Unable to connect to " + repositoryInfo.getRepositoryURL() + ": " + e.getMessage(), e);
        }
    }
}
