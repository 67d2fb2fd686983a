package com.atlassian.fisheye.jira;

/**
 * A named value of a JIRA issue field, such as its status; equal when the names are.
 */
public class JiraField {
    private final String name;

    public JiraField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraField && name.equals(((JiraField) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
