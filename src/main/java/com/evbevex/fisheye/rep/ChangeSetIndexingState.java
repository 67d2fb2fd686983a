package com.evbevex.fisheye.rep;

/**
 * How far a changeset is indexed: scanned (its revisions stored), infilled (content and diffs read), complete.
 */
public enum ChangeSetIndexingState {
    /**
     * The stored numbers rise with indexing progress. Renumbering them misreads states already
     * stored.
     */
    SCANNED(0), INFILLED(1), COMPLETE(2);

    private final int value;

    ChangeSetIndexingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Takes a long so a stored long needs no cast. An unknown value throws rather than returning
     * null.
     */
    public static ChangeSetIndexingState fromValue(long value) {
        for (ChangeSetIndexingState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("No changeset indexing state " + value);
    }
}
