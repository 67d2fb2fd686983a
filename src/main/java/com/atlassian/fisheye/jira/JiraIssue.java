/*
 * Holds an issue's key, status, assignee and update time as read from a JIRA server, and acts on
 * that server through it. delete goes through JiraIssueService. createSubtask picks a sub-task
 * type, posts the new issue to JIRA's REST API and loads the created issue back.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.sal.api.net.Request;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JIRA issue as its server gave it.
 */
public class JiraIssue {
    private final JiraServer jiraServer;
    private final String key;
    private final JiraField status;
    private final JiraUser assignee;
    private final Date updated;
    /**
     * False until setTimeTracking is called, so canLogWork is false for an issue built without it.
     */
    private boolean timeTracking;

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
        // getDisplayUrl strips trailing slashes, so key ABC-12 gives the base URL plus
        // /browse/ABC-12 with a single slash.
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

    /** Whether work may be logged on the issue: JIRA gives it time tracking. */
    public boolean canLogWork() {
        return timeTracking;
    }

    public void setTimeTracking(boolean timeTracking) {
        this.timeTracking = timeTracking;
    }

    /**
     * Creates a sub-task of the issue in its JIRA: of the server's sub-task type (else JIRA's first one), assigned
     * to the user named (none: unassigned).
     */
    public JiraIssue createSubtask(String assignee, String summary, String description)
            throws CredentialsRequiredException, IOException, RemoteJiraException {
        JiraServer.SubtaskConfiguration configuration = jiraServer.getSubtaskConfiguration();
        String type;
        // A configured sub-task type id wins. Otherwise JIRA is asked for its sub-task types and
        // the first listed is used, failing when it lists none.
        if (configuration != null && configuration.getSubtaskId() != null) {
            type = String.valueOf(configuration.getSubtaskId());
        } else {
            List<JiraField> types = jiraServer.getFieldsOfType(JiraField.Type.SUBTASK_TYPE);
            if (types.isEmpty()) {
                throw new RemoteJiraException("JIRA server " + jiraServer.getName() + " has no sub-task issue types");
            }
            type = types.get(0).getId();
        }
        try {
            // The project key is the issue key without its trailing dash and number: ABC-12 gives
            // ABC.
            JSONObject fields = new JSONObject().put("project", new JSONObject().put("key", key.replaceFirst("-\\d+$", "")))
                    .put("parent", new JSONObject().put("key", key)).put("summary", summary).put("description", description)
                    .put("issuetype", new JSONObject().put("id", type));
            // An empty assignee leaves the field out of the request; assignee must not be null.
            if (!assignee.isEmpty()) {
                fields.put("assignee", new JSONObject().put("name", assignee));
            }
            // The answer's key names the new issue. That issue is then fetched again, so the
            // result carries JIRA's own status, assignee and date.
            String created = new JSONObject(jiraServer.send(Request.MethodType.POST, "rest/api/2/issue",
                    new JSONObject().put("fields", fields))).getString("key");
            return new JiraIssueService().getJiraIssue(jiraServer, created);
        } catch (JSONException e) {
            // A JSONException here comes from building the request or from an answer without a
            // key.
            throw new RemoteJiraException("JIRA server " + jiraServer.getName() + " answered no issue: " + e.getMessage());
        }
    }
}
