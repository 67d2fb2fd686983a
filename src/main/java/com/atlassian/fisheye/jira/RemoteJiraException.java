package com.atlassian.fisheye.jira;

/**
 * A JIRA server answered with an error.
 */
public class RemoteJiraException extends Exception {
    /**
     * Checked, so callers must handle a JIRA server's error answers.
     */
    public RemoteJiraException(String message) {
        super(message);
    }
}
