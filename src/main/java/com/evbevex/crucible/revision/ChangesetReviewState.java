package com.evbevex.crucible.revision;

/**
 * How much of a changeset a review holds.
 */
public enum ChangesetReviewState {
    /**
     * The review holds none, some or all of the changeset's revisions.
     */
    NONE, PARTIAL, FULL
}
