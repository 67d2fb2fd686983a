/*
 * Converts a JIRA issue to a JSON object holding its key, status name, assignee name and display
 * URL.
 */
package com.atlassian.crucible.plugins.ril.rest;

import com.atlassian.fisheye.jira.JiraIssue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JIRA issues as the review page's scripts read them.
 */
public class JiraRestUtils {
    public static JSONObject convertToJson(JiraIssue issue) throws JSONException {
        // With no assignee, put receives null, which in org.json removes the key, so the object
        // then has no assignee field.
        return new JSONObject().put("key", issue.getKey()).put("status", issue.getStatus().getName())
                .put("assignee", issue.getAssignee() == null ? null : issue.getAssignee().getDisplayName())
                .put("url", issue.getDisplayUrl());
    }
}
