package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.JiraUser;
import com.atlassian.fisheye.jira.RemoteJiraException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads issues from JIRA servers through JIRA's REST API.
 */
public class JiraIssueService {
    /**
     * Milliseconds: 30 seconds each for connecting and for reading.
     */
    private static final int TIMEOUT = 30000;

    @Resource
    private JiraServerService jiraServerService;

    /** The issue of that key from the first JIRA server that has it, or null; the servers' failures go to the handler. */
    public JiraIssue getJiraIssue(String key, RemoteExceptionHandler handler) {
        return getJiraIssue(key, QueryContextImpl.Builder.newInstance(jiraServerService).build(), handler);
    }

    /**
     * The issue of that key from the first server of the context that has it, or null; the failures of the servers
     * asked go to the handler.
     */
    public JiraIssue getJiraIssue(String key, QueryContext context, RemoteExceptionHandler handler) {
        // Servers are asked in order, and the first to have the key wins; later ones aren't asked.
        for (JiraServer server : context.getJiraServers()) {
            try {
                JiraIssue issue = getJiraIssue(server, key);
                if (issue != null) {
                    return issue;
                }
            } catch (Exception e) {
                // Any failure, checked or not, goes to acceptException, and the next server is
                // asked. acceptCredentialsRequired is never called from here.
                handler.acceptException(server, e);
            }
        }
        return null;
    }

    /**
     * The issue of that key from the first server of the context that has it, or null when none has it.
     *
     * @throws RemoteJiraException when no server has it and a server failed
     */
    public JiraIssue getJiraIssueAggregateExceptions(String key, QueryContext context) throws RemoteJiraException {
        // Gathers "name: message; " per failed server, e.g. "Could not look up ABC-1: A: answered
        // 500; B: timed out; ".
        StringBuilder failures = new StringBuilder();
        JiraIssue issue = getJiraIssue(key, context, new RemoteExceptionHandler() {
            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException e) {
                failures.append(jiraServer.getName()).append(": ").append(e.getMessage()).append("; ");
            }

            public void acceptException(JiraServer jiraServer, Exception e) {
                failures.append(jiraServer.getName()).append(": ").append(e.getMessage()).append("; ");
            }
        });
        // Failures are dropped when some server had the issue. With no failures, a key no server
        // has gives null.
        if (issue == null && failures.length() > 0) {
            throw new RemoteJiraException("Could not look up " + key + ": " + failures);
        }
        return issue;
    }

    /** Deletes the issue from its server. */
    public void deleteJiraIssue(JiraIssue issue) throws Exception {
        // The key is URL-encoded, so it stays one path segment.
        HttpURLConnection connection = (HttpURLConnection) new URL(issue.getJiraServer().getDisplayUrl()
                + "/rest/api/2/issue/" + URLEncoder.encode(issue.getKey(), "UTF-8")).openConnection();
        connection.setRequestMethod("DELETE");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        int status = connection.getResponseCode();
        // JIRA answers a delete with 204; 200 is taken as success too.
        if (status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_OK) {
            throw new RemoteJiraException("JIRA server " + issue.getJiraServer().getName() + " answered " + status
                    + " deleting " + issue.getKey());
        }
    }

    /** The issue of that key on the server, or null when it has none. */
    public JiraIssue getJiraIssue(JiraServer server, String key) throws RemoteJiraException, IOException {
        // Asks only for the fields the issue is built from.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getDisplayUrl() + "/rest/api/2/issue/"
                + URLEncoder.encode(key, "UTF-8") + "?fields=status,assignee,updated,timetracking").openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        int status = connection.getResponseCode();
        // A 404 means this server has no such issue, and the caller may ask the next one.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new RemoteJiraException("JIRA server " + server.getName() + " answered " + status + " for " + key);
        }
        // try-with-resources closes the stream on every path.
        try (InputStream in = connection.getInputStream()) {
            JSONObject fields = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONObject("fields");
            JSONObject assignee = fields.optJSONObject("assignee");
            // The status keeps only its name, with no id, and a missing assignee object means
            // unassigned. The date must be a timestamp with milliseconds and a numeric offset; any
            // other form throws ParseException, reported as RemoteJiraException. SimpleDateFormat
            // is not thread-safe, hence a new one per call.
            JiraIssue issue = new JiraIssue(server, key, new JiraField(fields.getJSONObject("status").getString("name")),
                    assignee == null ? null : new JiraUser(assignee.getString("name"), assignee.getString("displayName")),
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(fields.getString("updated")));
            // Work may be logged only when JIRA returned timetracking for the issue.
            issue.setTimeTracking(fields.has("timetracking"));
            return issue;
        } catch (JSONException | ParseException e) {
            throw new RemoteJiraException("JIRA server " + server.getName() + " answered no issue " + key + ": " + e.getMessage());
        }
    }
}
