package com.atlassian.fisheye.jira;

import java.util.Comparator;

/**
 * A named value of a JIRA issue field, such as its status, an issue type or a resolution; equal when the names are.
 */
public class JiraField {
    /**
     * Orders by name only; a null name throws.
     */
    public static final Comparator<JiraField> NAME_COMPARATOR = Comparator.comparing(JiraField::getName);

    /** The lists of values a JIRA server has. */
    public enum Type {
        SUBTASK_TYPE, RESOLUTION
    }

    private final String id;
    private final String name;

    public JiraField(String name) {
        // Has no id. Such a value still equals one that has an id and the same name.
        this(null, name);
    }

    public JiraField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The value's id in JIRA, null when not known. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // The id plays no part in equality; the name must not be null.
        return o instanceof JiraField && name.equals(((JiraField) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
