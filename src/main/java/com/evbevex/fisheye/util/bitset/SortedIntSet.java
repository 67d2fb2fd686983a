package com.evbevex.fisheye.util.bitset;

/**
 * A set of non-negative ints, walked in order.
 */
public interface SortedIntSet {
    /**
     * Only non-negative values can be members.
     */
    void set(int i);

    void clear(int i);

    boolean get(int i);

    /** The smallest member at or after from, or -1. */
    int nextSetBit(int from);

    int cardinality();

    /** The largest member at or before from, or -1. */
    int prevSetBit(int from);

    /** The largest member plus one (0 when empty). */
    int length();
}
