package com.atlassian.fecru.plugin.commithook.internal;

/**
 * An error of a commit hook, rendered as HTML and as plain text.
 */
public class DefaultErrorMessage {
    /**
     * Null for an error of the commit as a whole.
     */
    private final String command;
    private final String htmlText;
    private final String plainText;
    private final String logMessage;

    /**
     * htmlText and plainText are already rendered. logMessage may be null; the plain text then
     * stands in for it.
     */
    public DefaultErrorMessage(String command, String htmlText, String plainText, String logMessage) {
        this.command = command;
        this.htmlText = htmlText;
        this.plainText = plainText;
        this.logMessage = logMessage;
    }

    /**
     * The command of the commit message the error belongs to, or null.
     */
    public String getCommand() {
        return command;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public String getPlainText() {
        return plainText;
    }

    /** What the log says of the error: the log message given, else the plain text. */
    public String getLogMessage() {
        return logMessage != null ? logMessage : plainText;
    }
}
