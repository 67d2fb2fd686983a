// Stand-in for a JIRA server: an HTTP server on 127.0.0.1 that keeps issues in memory and answers the REST call
// the program makes, GET /rest/api/2/issue/KEY (the issue's summary, status, assignee and update date as JIRA's
// REST API gives them; 404 with JIRA's error for an unknown key).
// Run: java ... JiraServerStandIn PORT [KEY=STATUS ...] (issues unassigned, their summary the key).
package com.atlassian.jira.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JiraServerStandIn {
    private static final String ISSUE_PATH = "/rest/api/2/issue/";

    private final Map<String, JSONObject> issues = new ConcurrentHashMap<String, JSONObject>();
    private final HttpServer server;

    public JiraServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ISSUE_PATH, exchange -> {
            String key = exchange.getRequestURI().getPath().substring(ISSUE_PATH.length());
            JSONObject issue = issues.get(key);
            byte[] body = (issue != null ? issue.toString()
                    : "{\"errorMessages\":[\"Issue Does Not Exist\"],\"errors\":{}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(issue != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds or replaces an issue; assignee may be null (unassigned). */
    public void addIssue(String key, String summary, String status, String assignee, String assigneeName, Date updated) {
        try {
            JSONObject fields = new JSONObject().put("summary", summary)
                    .put("status", new JSONObject().put("name", status))
                    .put("updated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(updated));
            if (assignee != null) {
                fields.put("assignee", new JSONObject().put("name", assignee).put("displayName", assigneeName));
            }
            issues.put(key, new JSONObject().put("key", key).put("fields", fields));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        JiraServerStandIn jira = new JiraServerStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] issue = args[i].split("=", 2);
            jira.addIssue(issue[0], issue[0], issue[1], null, null, new Date());
        }
    }
}
