package com.evbevex.fisheye.util;

import java.util.Comparator;

/**
 * Orders Comparables by their natural order.
 */
public class NaturalComparator<T extends Comparable<? super T>> implements Comparator<T> {
    @Override
    public int compare(T a, T b) {
        // Neither value may be null.
        return a.compareTo(b);
    }
}
