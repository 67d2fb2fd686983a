package com.atlassian.fecru.user;

/**
 * The name of a user group.
 */
public class GroupName {
    private String name;

    GroupName() {
    }

    public GroupName(String name) {
        this.name = name;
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
