package com.atlassian.fisheye.jira.setup;

/**
 * Connecting to a JIRA server failed; the message says why.
 */
public class JiraSetupException extends Exception {
    public JiraSetupException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause while the message says which step failed.
     */
    public JiraSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
