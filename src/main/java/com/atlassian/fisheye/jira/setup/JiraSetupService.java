package com.atlassian.fisheye.jira.setup;

import java.net.URI;

/**
 * Connects this server to a JIRA server: links the two applications, registers this one in JIRA's user
 * management, gives JIRA's groups access and makes some of them administrators.
 */
public interface JiraSetupService {
    /**
     * Fails with JiraSetupException, whose message explains the failing step. Groups in
     * groupsWithFecruAccess get access, and adminGroups become administrators.
     */
    void linkFishEyeToJIRA(URI remoteRpcUrl, URI localRpcUrl, String username, String password,
            Iterable<String> groupsWithFecruAccess, Iterable<String> adminGroups) throws JiraSetupException;
}
