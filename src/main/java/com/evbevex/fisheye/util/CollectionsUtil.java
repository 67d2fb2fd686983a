package com.evbevex.fisheye.util;

import java.util.Iterator;

/**
 * Helpers of collections.
 */
public class CollectionsUtil {
    /** Whether any of the iterators (null ones are skipped) has a next element. */
    public static boolean anyHasNext(Iterator<?>... iterators) {
        // Stops at the first iterator with a next element; no iterators at all gives false.
        for (Iterator<?> it : iterators) {
            if (it != null && it.hasNext()) {
                return true;
            }
        }
        return false;
    }
}
