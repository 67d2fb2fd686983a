package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraServer;

/**
 * Told of what went wrong asking a JIRA server.
 */
public interface RemoteExceptionHandler {
    /**
     * Missing or refused credentials for the application link come here; every other failure goes
     * to acceptException.
     */
    void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre);

    void acceptException(JiraServer jiraServer, Exception e);
}
