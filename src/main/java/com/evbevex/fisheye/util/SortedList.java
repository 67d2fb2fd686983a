package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in the order of a comparator: add puts an element after its equals.
 */
public class SortedList<T> extends ArrayList<T> {
    private final Comparator<? super T> comparator;

    public SortedList(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean add(T element) {
        // binarySearch may land on any equal element.
        int i = Collections.binarySearch(this, element, comparator);
        if (i < 0) {
            // A negative result encodes the insertion point as -(point) - 1.
            i = -i - 1;
        } else {
            // The index moves past equal elements, so elements that compare equal keep the order
            // in which they were added.
            while (i < size() && comparator.compare(get(i), element) == 0) {
                i++;
            }
        }
        super.add(i, element);
        return true;
    }
}
