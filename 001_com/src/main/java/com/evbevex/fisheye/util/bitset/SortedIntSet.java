package com.evbevex.fisheye.util.bitset;

/**
 * A set of non-negative ints, walked in order.
 */
public interface SortedIntSet {
    void set(int i);

    void clear(int i);

    boolean get(int i);

    /** The smallest member at or after from, or -1. */
    int nextSetBit(int from);

    int cardinality();
}
