// Stand-in for a JIRA server: an HTTP server on 127.0.0.1 that keeps issues in memory and answers the REST calls
// the program makes as JIRA does: GET/POST /rest/api/2/issue[/KEY] (read; create, sub-tasks with a parent),
// DELETE /issue/KEY, /issue/createmeta, GET/POST /issue/KEY/transitions (one transition, "Resolve Issue", to Resolved),
// POST/GET /issue/KEY/remotelink, serverInfo, myself (basic authentication of its one admin user),
// issuetype, resolution (also under /rest/api/latest/) and POST /rest/appmanagement/1/application (the
// registration of an application in its user management, by an admin). Unknown issue keys answer 404 with
// JIRA's error. Run: java ... JiraServerStandIn PORT [KEY=STATUS ...] (issues unassigned, their summary the key).
package com.atlassian.jira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several answers differ from JIRA's. POST to transitions ignores the transition id in the body
 * and always sets the status to Resolved, where JIRA applies the transition it is given. POST to
 * remotelink always appends a new link and answers with the id alone, where JIRA updates a link of
 * the same globalId and also returns its self URL. Creating an issue requires only a summary: a
 * missing project becomes ABC and the issue type is never checked, though JIRA requires both. Only
 * myself and appmanagement check the admin credentials; every other path answers without any.
 */
public class JiraServerStandIn {
    private static final String ISSUE_TYPES = "[{\"id\":\"1\",\"name\":\"Bug\",\"subtask\":false},"
            + "{\"id\":\"3\",\"name\":\"Task\",\"subtask\":false},{\"id\":\"5\",\"name\":\"Sub-task\",\"subtask\":true},"
            + "{\"id\":\"6\",\"name\":\"Review Defect\",\"subtask\":true}]";
    private static final String NOT_FOUND = "{\"errorMessages\":[\"Issue Does Not Exist\"],\"errors\":{}}";

    private final Map<String, JSONObject> issues = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONArray> remoteLinks = new ConcurrentHashMap<String, JSONArray>();
    private final List<JSONObject> applications = new CopyOnWriteArrayList<JSONObject>();
    private final HttpServer server;
    private final String adminAuth = auth("admin", "admin");

    public JiraServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", exchange -> {
            String[] answer;
            try {
                answer = answer(exchange);
            } catch (JSONException e) {
                answer = new String[] {"400", "{\"errorMessages\":[\"" + e.getMessage() + "\"],\"errors\":{}}"};
            }
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String auth(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The status and body of the answer. */
    private String[] answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/rest/api/(2|latest)/", "/api/");
        boolean post = "POST".equals(exchange.getRequestMethod());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        boolean admin = adminAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/rest/appmanagement/1/application") && post) {
            if (!admin) {
                return new String[] {"401", ""};
            }
            applications.add(new JSONObject(body));
            return new String[] {"201", ""};
        } else if (path.equals("/api/serverInfo")) {
            return new String[] {"200", "{\"version\":\"6.4\",\"buildNumber\":64000,\"serverTitle\":\"JIRA\"}"};
        } else if (path.equals("/api/myself")) {
            return admin ? new String[] {"200", "{\"name\":\"admin\"}"} : new String[] {"401", ""};
        } else if (path.equals("/api/issuetype")) {
            return new String[] {"200", ISSUE_TYPES};
        } else if (path.equals("/api/resolution")) {
            return new String[] {"200", "[{\"id\":\"1\",\"name\":\"Fixed\"},{\"id\":\"2\",\"name\":\"Won't Fix\"}]"};
        } else if (path.equals("/api/issue/createmeta")) {
            return new String[] {"200", new JSONObject().put("projects", new JSONArray().put(new JSONObject()
                    .put("id", "10000").put("key", "ABC").put("name", "ABC")
                    .put("issuetypes", new JSONArray(ISSUE_TYPES)))).toString()};
        } else if (path.equals("/api/issue") && post) {
            return create(new JSONObject(body).getJSONObject("fields"));
        } else if (path.startsWith("/api/issue/")) {
            String[] parts = path.substring("/api/issue/".length()).split("/");
            JSONObject issue = issues.get(parts[0]);
            if (issue == null) {
                return new String[] {"404", NOT_FOUND};
            }
            if (parts.length == 1 && "DELETE".equals(exchange.getRequestMethod())) {
                issues.remove(parts[0]);
                return new String[] {"204", ""};
            } else if (parts.length == 1) {
                return new String[] {"200", issue.toString()};
            } else if (parts[1].equals("transitions") && post) {
                issue.getJSONObject("fields").put("status", new JSONObject().put("name", "Resolved"));
                return new String[] {"204", ""};
            } else if (parts[1].equals("transitions")) {
                return new String[] {"200", "{\"transitions\":[{\"id\":\"5\",\"name\":\"Resolve Issue\",\"to\":{\"name\":\"Resolved\"}}]}"};
            } else if (parts[1].equals("remotelink") && post) {
                JSONArray links = remoteLinks.computeIfAbsent(parts[0], k -> new JSONArray());
                links.put(new JSONObject(body).put("id", links.length() + 1));
                return new String[] {"201", "{\"id\":" + links.length() + "}"};
            } else if (parts[1].equals("remotelink")) {
                return new String[] {"200", remoteLinks.getOrDefault(parts[0], new JSONArray()).toString()};
            }
        }
        return new String[] {"404", "{\"errorMessages\":[\"Not found: " + path + "\"],\"errors\":{}}"};
    }

    /** Creates an issue of the project (or of the parent's project, for a sub-task). */
    private synchronized String[] create(JSONObject fields) throws JSONException {
        if (fields.optString("summary").isEmpty()) {
            return new String[] {"400", "{\"errorMessages\":[],\"errors\":{\"summary\":\"You must specify a summary of the issue.\"}}"};
        }
        String project = fields.has("project") ? fields.getJSONObject("project").optString("key", "ABC") : "ABC";
        if (fields.has("parent")) {
            JSONObject parent = issues.get(fields.getJSONObject("parent").getString("key"));
            if (parent == null) {
                return new String[] {"400", "{\"errorMessages\":[],\"errors\":{\"parent\":\"Could not find issue by id or key.\"}}"};
            }
            project = parent.getString("key").replaceFirst("-\\d+$", "");
        }
        int n = 1;
        while (issues.containsKey(project + "-" + n)) {
            n++;
        }
        String key = project + "-" + n;
        fields.put("status", new JSONObject().put("name", "Open"))
                .put("updated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
        if (fields.has("assignee") && fields.getJSONObject("assignee").optString("name").isEmpty()) {
            fields.remove("assignee");
        } else if (fields.has("assignee")) {
            String name = fields.getJSONObject("assignee").getString("name");
            fields.put("assignee", new JSONObject().put("name", name).put("displayName", name));
        }
        issues.put(key, new JSONObject().put("key", key).put("id", String.valueOf(10000 + issues.size())).put("fields", fields));
        return new String[] {"201", new JSONObject().put("id", String.valueOf(10000 + issues.size() - 1)).put("key", key)
                .put("self", "http://127.0.0.1:" + getPort() + "/rest/api/2/issue/" + key).toString()};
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
            issues.put(key, new JSONObject().put("key", key).put("id", String.valueOf(10000 + issues.size())).put("fields", fields));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The issue of that key as JIRA gives it, or null. */
    public JSONObject getIssue(String key) {
        return issues.get(key);
    }

    /** The applications registered in the user management. */
    public List<JSONObject> getApplications() {
        return applications;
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
