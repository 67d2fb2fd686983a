/*
 * Wraps an application link to a JIRA server with this program's own settings for it. Each
 * settings accessor finds the server's jira-server entry in the loaded config by the link's id and
 * reads or changes it; setters then save the whole config. REST calls go through send, which makes
 * an authenticated request over the link and turns an unsuccessful answer into
 * RemoteJiraException. getFieldsOfType parses the returned JSON list into JiraField values, and
 * JiraIssue builds its sub-task calls on send. Two instances are equal when their links share an
 * id.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.JiraServerType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JIRA server the program works with: an application link to it, with this program's settings for it (kept on
 * its {@code <jira-server>} element of config.xml).
 */
public class JiraServer {
    /**
     * Its id is the server's identity: settings lookup, equals and hashCode all go by it.
     */
    private final ApplicationLink applicationLink;

    /** The sub-task type, the transition that resolves a sub-task and the resolution it sets, for sub-tasks. */
    public interface SubtaskConfiguration {
        Long getSubtaskId();

        Long getSubtaskResolutionActionId();

        Long getSubtaskResolutionId();
    }

    public JiraServer(ApplicationLink applicationLink) {
        this.applicationLink = applicationLink;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }

    public String getName() {
        return applicationLink.getName();
    }

    public String getEscapedName() {
        return StringEscapeUtils.escapeHtml(getName());
    }

    /** The server's base URL, without a trailing slash. */
    public String getDisplayUrl() {
        // A URL ending in jira// becomes one ending in jira; JiraIssue appends paths with their
        // own leading slash.
        return applicationLink.getDisplayUrl().toString().replaceAll("/+$", "");
    }

    public boolean isActivityItemProvider() {
        // Like every settings accessor, this throws IllegalStateException when the config has no
        // entry for this link.
        return settings().getActivityItemProvider();
    }

    public void setActivityItemProvider(boolean activityItemProvider) {
        // The change is made on the config entry itself, then the whole config is saved.
        settings().setActivityItemProvider(activityItemProvider);
        save();
    }

    public boolean isAllowUnassigned() {
        return settings().getAllowUnassigned();
    }

    public void setAllowedUnassigned(boolean allowUnassigned) {
        settings().setAllowUnassigned(allowUnassigned);
        save();
    }

    /** The sub-task settings, or null when none are set. */
    public SubtaskConfiguration getSubtaskConfiguration() {
        final JiraServerType settings = settings();
        // An unset sub-task type means no configuration at all, even when resolution values are
        // set.
        if (!settings.isSetSubtaskId()) {
            return null;
        }
        // The returned view reads the captured settings entry on every call rather than holding
        // copies of its values.
        return new SubtaskConfiguration() {
            public Long getSubtaskId() {
                return settings.getSubtaskId();
            }

            public Long getSubtaskResolutionActionId() {
                // An unset value reads as null, not as the getter's default.
                return settings.isSetSubtaskResolutionActionId() ? settings.getSubtaskResolutionActionId() : null;
            }

            public Long getSubtaskResolutionId() {
                return settings.isSetSubtaskResolutionId() ? settings.getSubtaskResolutionId() : null;
            }
        };
    }

    /** Sets the sub-task settings; null values unset them. */
    public void setSubtaskConfiguration(SubtaskConfiguration configuration) {
        JiraServerType settings = settings();
        // Each of the three values is set or unset on its own, and one save follows; configuration
        // must not be null.
        if (configuration.getSubtaskId() == null) {
            settings.unsetSubtaskId();
        } else {
            settings.setSubtaskId(configuration.getSubtaskId());
        }
        if (configuration.getSubtaskResolutionActionId() == null) {
            settings.unsetSubtaskResolutionActionId();
        } else {
            settings.setSubtaskResolutionActionId(configuration.getSubtaskResolutionActionId());
        }
        if (configuration.getSubtaskResolutionId() == null) {
            settings.unsetSubtaskResolutionId();
        } else {
            settings.setSubtaskResolutionId(configuration.getSubtaskResolutionId());
        }
        save();
    }

    /**
     * The values JIRA has of that kind: its sub-task issue types (GET /rest/api/2/issuetype, those marked subtask)
     * or its resolutions (GET /rest/api/2/resolution).
     */
    public List<JiraField> getFieldsOfType(JiraField.Type type) throws CredentialsRequiredException, IOException, RemoteJiraException {
        String body = get(type == JiraField.Type.SUBTASK_TYPE ? "rest/api/2/issuetype" : "rest/api/2/resolution");
        List<JiraField> fields = new ArrayList<JiraField>();
        try {
            JSONArray values = new JSONArray(body);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                // Resolutions are all kept. Issue types are kept only when subtask is true, and a
                // missing subtask flag counts as false.
                if (type != JiraField.Type.SUBTASK_TYPE || value.optBoolean("subtask")) {
                    // Every value needs an id and a name; a missing one raises JSONException,
                    // reported as RemoteJiraException.
                    fields.add(new JiraField(value.getString("id"), value.getString("name")));
                }
            }
        } catch (JSONException e) {
            throw new RemoteJiraException("JIRA server " + getName() + " answered no list: " + e.getMessage());
        }
        return fields;
    }

    /** The body of JIRA's answer to a GET of that path. */
    String get(String path) throws CredentialsRequiredException, IOException, RemoteJiraException {
        return send(Request.MethodType.GET, path, null);
    }

    /** Sends the JSON body (or none) to the path of JIRA's REST API; the body of its successful answer. */
    String send(Request.MethodType method, String path, JSONObject json) throws CredentialsRequiredException, IOException,
            RemoteJiraException {
        try {
            // Both handler callbacks return the response as it is, so an answer asking for
            // credentials reaches the same status check as any other.
            Response response = applicationLink.createAuthenticatedRequestFactory().createRequest(method, path)
                    .setRequestBody(json == null ? null : json.toString(), "application/json")
                    .execute(new ApplicationLinkResponseHandler<Response>() {
                        public Response credentialsRequired(Response response) {
                            return response;
                        }

                        public Response handle(Response response) {
                            return response;
                        }
                    });
            // An unsuccessful status becomes RemoteJiraException carrying the status code and the
            // body JIRA sent.
            if (!response.isSuccessful()) {
                throw new RemoteJiraException("JIRA server " + getName() + " answered " + response.getStatusCode()
                        + ": " + response.getResponseBodyAsString());
            }
            return response.getResponseBodyAsString();
        } catch (ResponseException e) {
            // A transport failure wrapped in ResponseException is unwrapped to its IOException;
            // for any other cause only the message is kept.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new RemoteJiraException(e.getMessage());
        }
    }

    private JiraServerType settings() {
        // Scans every jira-server entry on each call, comparing the link id's string with the
        // entry's id.
        for (JiraServerType server : AppConfig.getsConfig().getConfig().getJiraServerArray()) {
            if (applicationLink.getId().get().equals(server.getId())) {
                return server;
            }
        }
        throw new IllegalStateException("JIRA server " + getName() + " is no longer linked");
    }

    private static void save() {
        try {
            // saveConfig writes the whole config; an IOException becomes unchecked so setters need
            // not declare it.
            AppConfig.getsConfig().saveConfig();
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.xml: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two JiraServers whose links share an id are equal whatever their names or URLs.
        return o instanceof JiraServer && applicationLink.getId().equals(((JiraServer) o).applicationLink.getId());
    }

    @Override
    public int hashCode() {
        return applicationLink.getId().hashCode();
    }
}
