package com.evbevex.crucible.model.managers;

/**
 * The details of a review that its page edits, each logged by its name when changed.
 */
public enum ReviewMutableProperties {
    /**
     * The display names are written into the log text, as in "Due date: OLD -> NEW". Renaming one
     * changes only new entries.
     */
    TITLE("Title"),
    DESCRIPTION("Description"),
    ALLOW_JOIN("Allow reviewers to join"),
    DUE_DATE("Due date"),
    REMINDER_DATE("Reminder date"),
    PARENT_REVIEW("Parent review"),
    JIRA_KEY("JIRA issue"),
    AUTHOR("Author"),
    MODERATOR("Moderator");

    private final String displayName;

    ReviewMutableProperties(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
