package com.atlassian.crucible.spi;

/**
 * The permanent id of an object of type T as the services hand it out, such as "CR-12" for a review.
 */
public class PermId<T> {
    private final String id;

    public PermId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the id string alone, ignoring T. The id must not be null, or equals and
        // hashCode throw.
        return o instanceof PermId && id.equals(((PermId<?>) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
