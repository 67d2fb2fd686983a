/*
 * Edits the settings of one JiraServer, chosen by the id request parameter, which is used as an
 * application link id. doDefault loads the server's current values into the form fields. When
 * testConnection is non-empty, execute runs a connection test. Otherwise it writes the submitted
 * activity, unassigned and subtask settings back to the server object. The test fetches subtask
 * issue types and resolutions for the form's choices. When credentials are required, it keeps the
 * authorisation URI and link name for the page.
 */
package com.evbevex.fisheye.web.admin.actions.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerFactory;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

/**
 * Modifies a JiraServer's configuration
 */
public class UpdateJiraServerAction extends ActionSupport {

    @Resource
    private JiraServerService jiraService;
    @Resource
    private JiraServerFactory jiraServerFactory;

    /**
     * Read from a system property constant when the action is created. It only controls whether
     * the checkbox is shown, not the saved value.
     */
    private boolean showActivityItemProviderCheckbox = FishEyeSysProps.JIRA_ACTIVITY_ENABLED;
    private boolean activityItemProvider;
    private boolean allowUnassigned;
    private String name;
    private Long subtaskId;
    private Long subtaskResolutionActionId;
    private Long subtaskResolutionId;
    private String id;
    /**
     * Any non-empty value turns execute into a connection test.
     */
    private String testConnection;

    private JiraServer jiraServer;
    private List<JiraField> issueTypes;
    private List<JiraField> resolutions;
    // link to the JIRA oauth flow if connection test fails
    private String authorisationUri;
    /**
     * Set only together with authorisationUri, when the test needs credentials.
     */
    private String jiraServerName;

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        // An unknown id leaves every field at its default and still returns success, so the form
        // shows empty values.
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer != null) {
            ApplicationLink al = jiraServer.getApplicationLink();

            name = al.getName();
            activityItemProvider = jiraServer.isActivityItemProvider();
            allowUnassigned = jiraServer.isAllowUnassigned();
            allowUnassigned = jiraServer.isAllowUnassigned();

            // Without a stored subtask configuration, the three ids stay null.
            JiraServer.SubtaskConfiguration subtaskConfiguration = jiraServer.getSubtaskConfiguration();
            if (subtaskConfiguration != null) {
                subtaskId = subtaskConfiguration.getSubtaskId();
                subtaskResolutionActionId = subtaskConfiguration.getSubtaskResolutionActionId();
                subtaskResolutionId = subtaskConfiguration.getSubtaskResolutionId();
            }
        }

        return "success";
    }

    @Override
    public void validate() {

    }

    @Override
    public String execute() throws Exception {
        // The test path returns before any setting is changed, so a test submission never saves.
        if (isTest()) {
            return testConnection();
        }
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer == null) {
            addActionError(String.format("Cannot update configuration for JIRA server %s. Server does not exist.", id));
            return "error";
        }
        jiraServer.setActivityItemProvider(isActivityItemProvider());
        jiraServer.setAllowedUnassigned(isAllowUnassigned());
        // if definitely missing or definitely correct
        if ((getSubtaskId() != null && getSubtaskResolutionActionId() != null && getSubtaskResolutionId() != null)
                || (getSubtaskId() == null && getSubtaskResolutionActionId() == null && getSubtaskResolutionId() == null)) {
            // The stored subtask configuration is replaced only when all three ids are set or all
            // three are null. With a partial set, such as subtaskId and subtaskResolutionId given
            // but the action id null, the old configuration is kept and no error is reported.
            jiraServer.setSubtaskConfiguration(new JiraServer.SubtaskConfiguration() {
                @Override
                public Long getSubtaskId() {
                    // The anonymous configuration calls this action's getters each time rather
                    // than holding its own copies.
                    return UpdateJiraServerAction.this.getSubtaskId();
                }

                @Override
                public Long getSubtaskResolutionActionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionActionId();
                }

                @Override
                public Long getSubtaskResolutionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionId();
                }
            });
        }
        return "success";
    }

    private boolean isTest() {
        // Guava's isNullOrEmpty does not trim, so a value of only spaces still counts as a test
        // request.
        return !Strings.isNullOrEmpty(getTestConnection());
    }

    public String testConnection() throws Exception {
        // Requires a server for id. The queries go to a fresh instance that the factory builds
        // from the same application link, not to the stored one.
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        JiraServer testServer = jiraServerFactory.getJiraServer(jiraServer.getApplicationLink());
        try {
            // The lists are fetched only when AppConfig.isCrucible() is true. Otherwise a
            // reachable server just gets the success message and both lists stay null.
            if (AppConfig.isCrucible()) {
                // Populate subtask issue Types.
                issueTypes = Lists.newArrayList(testServer.getFieldsOfType(JiraField.Type.SUBTASK_TYPE));
                if (issueTypes.isEmpty()) {
                    addActionMessage("No subtask issue types found. If you require Defect to Subtask creation, you must first enable subtasks in JIRA.");
                } else {
                    // Sorted by name for display. An empty list gets an informational message, not
                    // an error.
                    Collections.sort(issueTypes, JiraField.NAME_COMPARATOR);
                }

                // Populate resolutions.
                resolutions = Lists.newArrayList(testServer.getFieldsOfType(JiraField.Type.RESOLUTION));
                if (resolutions.isEmpty()) {
                    addActionMessage("Couldn't resolve resolutions from your JIRA instance.");
                } else {
                    Collections.sort(resolutions, JiraField.NAME_COMPARATOR);
                }
            }
            addActionMessage("Test Successful");
            // Returns input rather than success, so the form is shown again with the fetched lists
            // and messages.
            return "input";
        } catch (CredentialsRequiredException cre) {
            // extract the authorisation link and server name for the oauth flow
            authorisationUri = cre.getAuthorisationURI().toString();
            jiraServerName = testServer.getApplicationLink().getName();

            // No action error is added on this path; only authorisationUri and jiraServerName
            // carry the outcome.
            return ERROR;
        } catch (Exception e) {
            // Any other exception, including runtime ones from the remote calls, becomes an action
            // error.
            addActionError(prettyConnectionErrorMessage(e, testServer));
            return ERROR;
        }
    }

    private String prettyConnectionErrorMessage(Exception e, JiraServer server) {
        // IOException gets a network hint and RemoteJiraException a remote API hint. Anything else
        // shows the raw message, which may be null.
        String msg = e.getMessage();
        if (e instanceof IOException) {
            return "Communication error while talking to JIRA: " + msg + " - please ensure that (1) your JIRA server running and (2) you have enabled JIRA's remote API.";
        } else if (e instanceof RemoteJiraException) {
            return "Couldn't send SOAP request to JIRA: " + msg + " - have you enabled your JIRA server's remote API?";
        } else {
            return msg;
        }
    }

    private URI getCallbackUrl() {
        try {
            // Builds the return address of this page's default view for the current id. A
            // malformed site URL is logged and gives null.
            return new URI(AppConfig.getsConfig().getSiteURL() + "/admin/updateJiraServer-default.do?id=" + id);
        } catch (URISyntaxException use) {
            Logs.APP_LOG.error("Unable to form authorization callback URL for JIRA server login.", use);
            return null;
        }
    }

    public JiraServer getJiraServer() {
        return jiraServer;
    }

    public List<JiraField> getIssueTypes() {
        return issueTypes;
    }

    public List<JiraField> getResolutions() {
        return resolutions;
    }

    // accessors

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Long getSubtaskId() {
        return subtaskId;
    }

    public void setSubtaskId(final Long subtaskId) {
        this.subtaskId = subtaskId;
    }

    public Long getSubtaskResolutionActionId() {
        return subtaskResolutionActionId;
    }

    public void setSubtaskResolutionActionId(final Long subtaskResolutionActionId) {
        this.subtaskResolutionActionId = subtaskResolutionActionId;
    }

    public Long getSubtaskResolutionId() {
        return subtaskResolutionId;
    }

    public void setSubtaskResolutionId(final Long subtaskResolutionId) {
        this.subtaskResolutionId = subtaskResolutionId;
    }

    public boolean isShowActivityItemProviderCheckbox() {
        return showActivityItemProviderCheckbox;
    }

    public boolean isActivityItemProvider() {
        return activityItemProvider;
    }

    public void setActivityItemProvider(boolean activityItemProvider) {
        this.activityItemProvider = activityItemProvider;
    }

    public boolean isAllowUnassigned() {
        return allowUnassigned;
    }

    public void setAllowUnassigned(boolean allowUnassigned) {
        this.allowUnassigned = allowUnassigned;
    }

    public String getTestConnection() {
        return testConnection;
    }

    public void setTestConnection(String testConnection) {
        this.testConnection = testConnection;
    }

    public String getAuthorisationUri() {
        return authorisationUri;
    }

    public String getJiraServerName() {
        return jiraServerName;
    }
}
