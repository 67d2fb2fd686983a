package com.atlassian.fisheye.jira;

import com.atlassian.fisheye.jira.issue.JiraIssueService;

import java.util.Date;

/**
 * A JIRA issue as its server gave it.
 */
public class JiraIssue {
    private final JiraServer jiraServer;
    private final String key;
    private final JiraField status;
    private final JiraUser assignee;
    private final Date updated;

    public JiraIssue(JiraServer jiraServer, String key, JiraField status, JiraUser assignee, Date updated) {
        this.jiraServer = jiraServer;
        this.key = key;
        this.status = status;
        this.assignee = assignee;
        this.updated = updated;
    }

    public JiraServer getJiraServer() {
        return jiraServer;
    }

    public String getKey() {
        return key;
    }

    /** The issue's page on its server. */
    public String getDisplayUrl() {
        return jiraServer.getDisplayUrl() + "/browse/" + key;
    }

    public JiraField getStatus() {
        return status;
    }

    /** The assignee, or null when unassigned. */
    public JiraUser getAssignee() {
        return assignee;
    }

    public Date getUpdated() {
        return updated;
    }

    /** Deletes the issue from its JIRA server. */
    public void delete() throws Exception {
        new JiraIssueService().deleteJiraIssue(this);
    }
}
