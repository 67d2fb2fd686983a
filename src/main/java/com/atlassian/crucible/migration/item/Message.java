package com.atlassian.crucible.migration.item;

/**
 * A line of progress of a backup or restore; a warning tells of something that went wrong.
 */
public class Message {
    private final String text;
    private final boolean warning;

    /**
     * An ordinary progress line, not a warning.
     */
    public Message(String text) {
        this(text, false);
    }

    private Message(String text, boolean warning) {
        this.text = text;
        this.warning = warning;
    }

    public static Message newWarning(String text) {
        return new Message(text, true);
    }

    /**
     * Keeps only the throwable's message, which may be null. The stack trace is not kept.
     */
    public static Message newWarning(Throwable t) {
        return new Message(t.getMessage(), true);
    }

    public String getText() {
        return text;
    }

    public boolean isWarning() {
        return warning;
    }
}
