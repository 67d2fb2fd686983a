// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

import java.io.IOException;

/**
 * An item space: a sorted set of items (tuples, see {@link y}). A search moves the cursor to the item
 * it finds and stays within the items that share the cursor's first {@code prefixLength} components.
 */
public abstract class ac {

    /** Next: moves cu to the first item after it that shares its first prefixLength components. */
    public abstract boolean a(y cu, int prefixLength) throws IOException;

    /** Previous: moves cu to the last item before it that shares its first prefixLength components. */
    public abstract boolean c(y cu, int prefixLength) throws IOException;

    /** Whether cu is an item. */
    public abstract boolean a_(y cu) throws IOException;

    /** Inserts cu as an item (no change when it is already there). */
    public abstract void b(y cu) throws IOException;

    /** Deletes the item cu (no change when it is not there). */
    public abstract void c(y cu) throws IOException;

    /** Current or next: like a(cu, prefixLength) but also finds cu itself. */
    public boolean b(y cu, int prefixLength) throws IOException {
        return a_(cu) || a(cu, prefixLength);
    }

    /** Current or previous: like c(cu, prefixLength) but also finds cu itself. */
    public boolean d(y cu, int prefixLength) throws IOException {
        return a_(cu) || c(cu, prefixLength);
    }

    /** Next item after cu anywhere in the space. */
    public boolean d(y cu) throws IOException {
        return a(cu, 0);
    }

    /** Previous item before cu anywhere in the space. */
    public boolean f(y cu) throws IOException {
        return c(cu, 0);
    }

    /** Deletes every item that extends the given cursor (a y); the item equal to it stays. */
    public void c(Object prefix) throws IOException {
        if (!(prefix instanceof y)) {
            throw new IllegalArgumentException("not a cursor: " + prefix);
        }
        y at = y.of(((y) prefix).item());
        int length = at.e();
        while (a(at, length)) {
            c(at);
        }
    }

    /**
     * Update: removes the items that share cu's first prefixLength components (that prefix itself
     * included) and inserts cu in their place.
     */
    public void e(y cu, int prefixLength) throws IOException {
        if (prefixLength < 0 || prefixLength > cu.e()) {
            throw new IllegalArgumentException("prefix length " + prefixLength + " outside 0.." + cu.e());
        }
        y prefix = y.of(cu.item()).d(prefixLength);
        c((Object) prefix);
        c(prefix);
        b(cu);
    }
}
