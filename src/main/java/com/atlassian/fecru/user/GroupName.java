/*
 * A group name that serves as a Crowd Group; equality and hash come only from the name, compared
 * case-sensitively.
 */
package com.atlassian.fecru.user;

import com.atlassian.crowd.embedded.api.Group;

import java.util.regex.Pattern;

/**
 * The name of a user group.
 */
public class GroupName implements Group {
    /**
     * Allows lower-case letters, digits, underscore, '@', '.', backslash and hyphen. "dev-team"
     * matches; "Dev" does not.
     */
    public static final Pattern GROUPNAME_PATTERN = Pattern.compile("[a-z0-9_@.\\\\-]+");

    private String name;

    GroupName() {
    }

    public GroupName(String name) {
        this.name = name;
    }

    public static GroupName create(String name) {
        return new GroupName(name);
    }

    /**
     * Only the other group's name is copied.
     */
    public static GroupName create(Group group) {
        return new GroupName(group.getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupName && name.equals(((GroupName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
