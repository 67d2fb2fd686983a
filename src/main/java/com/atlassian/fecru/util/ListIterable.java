/*
 * Wraps a List as a ListIterable backed directly by it, so later changes to the list are seen.
 */
package com.atlassian.fecru.util;

import java.util.Iterator;
import java.util.List;

/**
 * An ordered collection walked from its start.
 */
public interface ListIterable<T> extends Iterable<T> {

    static <T> ListIterable<T> of(List<T> list) {
        return new ListIterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Each call returns a new iterator that starts at index 0.
                return list.iterator();
            }
        };
    }
}
