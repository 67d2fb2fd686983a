package com.atlassian.fisheye.jira.issue;

import com.atlassian.fisheye.jira.JiraServer;

import java.util.List;

/**
 * Where a query for JIRA issues looks: the JIRA servers, in the order they are asked.
 */
public interface QueryContext {
    /**
     * The order decides which server's issue is returned when several have the key.
     */
    List<JiraServer> getJiraServers();
}
