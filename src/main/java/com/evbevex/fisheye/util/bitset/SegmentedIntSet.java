/*
 * Implements SortedIntSet by delegating each operation to a single java.util.BitSet, which grows
 * as bits are set.
 */
package com.evbevex.fisheye.util.bitset;

import java.util.BitSet;

/**
 * A SortedIntSet held as a bit set.
 */
public class SegmentedIntSet implements SortedIntSet {
    private final BitSet bits = new BitSet();

    @Override
    public void set(int i) {
        bits.set(i);
    }

    @Override
    public void clear(int i) {
        bits.clear(i);
    }

    @Override
    public boolean get(int i) {
        return bits.get(i);
    }

    @Override
    public int nextSetBit(int from) {
        return bits.nextSetBit(from);
    }

    @Override
    public int cardinality() {
        return bits.cardinality();
    }

    @Override
    public int prevSetBit(int from) {
        // The start is capped at length minus one, or 0 for an empty set. With members {3, 7}, a
        // from of 100 becomes 7, so 7 is returned; an empty set returns -1.
        return bits.previousSetBit(Math.min(from, Math.max(bits.length() - 1, 0)));
    }

    @Override
    public int length() {
        return bits.length();
    }

    @Override
    public String toString() {
        return bits.toString();
    }
}
