/*
 * A remote exception handler that keeps only the first credentials request and the first other
 * failure it is given. Each is wrapped with the JIRA server it came from. Later calls are ignored,
 * so callers see at most one of each kind and should read the getters once every server has been
 * asked.
 */
package com.atlassian.crucible.plugins.ril.service;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;

/**
 * Keeps the first credentials request and the first failure of the JIRA servers asked.
 */
public class CapturingRemoteExceptionHandler implements RemoteExceptionHandler {
    private CredentialsRequiredExceptionWithJiraServer credentialsRequiredException;
    private ExceptionWithJiraServer exception;

    public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
        // The first one wins: a second server asking for credentials leaves the stored one in
        // place.
        if (credentialsRequiredException == null) {
            credentialsRequiredException = new CredentialsRequiredExceptionWithJiraServer(cre, jiraServer);
        }
    }

    public void acceptException(JiraServer jiraServer, Exception e) {
        if (exception == null) {
            exception = new ExceptionWithJiraServer(e, jiraServer);
        }
    }

    /**
     * Null until acceptCredentialsRequired has been called.
     */
    public CredentialsRequiredExceptionWithJiraServer getCredentialsRequiredException() {
        return credentialsRequiredException;
    }

    /**
     * Null until acceptException has been called.
     */
    public ExceptionWithJiraServer getException() {
        return exception;
    }

    /** A server wanted credentials. */
    public static class CredentialsRequiredExceptionWithJiraServer extends Exception {
        public final CredentialsRequiredException credentialsRequiredException;
        public final JiraServer jiraServer;

        CredentialsRequiredExceptionWithJiraServer(CredentialsRequiredException e, JiraServer jiraServer) {
            // Passing e as the cause keeps its stack trace in the chain; the public field holds it
            // again with its specific type.
            super(e.getMessage(), e);
            this.credentialsRequiredException = e;
            this.jiraServer = jiraServer;
        }
    }

    /** A server failed. */
    public static class ExceptionWithJiraServer extends Exception {
        public final Exception exception;
        public final JiraServer jiraServer;

        ExceptionWithJiraServer(Exception e, JiraServer jiraServer) {
            super(e.getMessage(), e);
            this.exception = e;
            this.jiraServer = jiraServer;
        }
    }
}
