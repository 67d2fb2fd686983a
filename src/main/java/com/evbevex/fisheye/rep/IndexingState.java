package com.evbevex.fisheye.rep;

/**
 * The phase a repository's indexing is in, kept in the cache as infdbInt.
 */
public enum IndexingState {
    PROCESSING_REVISIONS(0), INDEXING_METADATA(1), INDEXING_CONTENT(2);

    public final int infdbInt;

    IndexingState(int infdbInt) {
        this.infdbInt = infdbInt;
    }

    /**
     * Takes a long so a value read back from the cache compares directly, since the int codes
     * widen.
     */
    public static IndexingState getState(long value) {
        for (IndexingState state : values()) {
            if (state.infdbInt == value) {
                return state;
            }
        }
        // Any value other than 1 or 2 reads as PROCESSING_REVISIONS.
        return PROCESSING_REVISIONS;
    }
}
