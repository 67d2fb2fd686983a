package com.evbevex.fisheye.rep;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

/**
 * A branch of a repository, with the changeset it was seen first in.
 */
public class Branch {
    private final String name;
    private final String firstChangeSetId;
    private final String parent;

    public Branch(String name, String firstChangeSetId, String parent) {
        this.name = name;
        this.firstChangeSetId = firstChangeSetId;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getFirstChangeSetId() {
        return firstChangeSetId;
    }

    /**
     * Equality and hash go by name only: firstChangeSetId and parent are ignored.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Branch && name.equals(((Branch) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** Whether a branch is still in the repository (removed branches are not kept). */
    public static final Predicate<Branch> NOT_REMOVED = branch -> branch != null;

    /**
     * Maps branches to their names, e.g. to turn a collection of branches into names.
     */
    public static final Function<Branch, String> TO_NAME = Branch::getName;
}
