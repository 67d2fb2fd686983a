/*
 * A snapshot of a fastutil sorted set of longs in descending order. The constructor copies the set
 * into a list and reverses it, so later changes to the set are not seen here.
 */
package com.evbevex.fisheye.util;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The numbers of a sorted set, largest first.
 */
public class ReversedLongSortedSet extends AbstractCollection<Long> {
    private final List<Long> values;

    public ReversedLongSortedSet(LongSortedSet set) {
        values = new ArrayList<Long>(set);
        Collections.reverse(values);
    }

    @Override
    public Iterator<Long> iterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }
}
