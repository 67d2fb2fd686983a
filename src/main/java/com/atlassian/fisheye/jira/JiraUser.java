package com.atlassian.fisheye.jira;

/**
 * A JIRA user, such as an issue's assignee; equal when the user names are.
 */
public class JiraUser {
    private final String username;
    private final String displayName;

    public JiraUser(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // The display name plays no part in equality; the user name must not be null.
        return o instanceof JiraUser && username.equals(((JiraUser) o).username);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }
}
