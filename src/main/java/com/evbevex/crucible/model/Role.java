package com.evbevex.crucible.model;

/**
 * A role a user has in a review (creator, author, moderator, reviewer).
 */
public class Role {
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Roles are equal by name alone, and hash by it, so separate instances with one name act
        // as one map key. The name must not be null.
        return o instanceof Role && name.equals(((Role) o).name);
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
