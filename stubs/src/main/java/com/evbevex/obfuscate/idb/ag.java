// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

import java.io.IOException;
import java.util.Arrays;

/**
 * A view of the items of another space that start with a given prefix, seen with that prefix
 * taken off: item (P, x, z) of the space is item (x, z) here. Reads and writes go to the space.
 */
public class ag extends ac {
    private final ac space;
    private final Object[] head;

    public ag(ac space, y prefix) {
        this.space = space;
        this.head = prefix.item();
    }

    @Override
    public boolean a(y cu, int prefixLength) throws IOException {
        y at = outer(cu);
        return found(cu, at, space.a(at, head.length + prefixLength));
    }

    @Override
    public boolean c(y cu, int prefixLength) throws IOException {
        y at = outer(cu);
        return found(cu, at, space.c(at, head.length + prefixLength));
    }

    @Override
    public boolean a_(y cu) throws IOException {
        return space.a_(outer(cu));
    }

    @Override
    public void b(y cu) throws IOException {
        space.b(outer(cu));
    }

    @Override
    public void c(y cu) throws IOException {
        space.c(outer(cu));
    }

    private y outer(y cu) {
        Object[] inner = cu.item();
        Object[] item = Arrays.copyOf(head, head.length + inner.length);
        System.arraycopy(inner, 0, item, head.length, inner.length);
        return y.of(item);
    }

    private boolean found(y cu, y at, boolean found) {
        if (found) {
            cu.load(at.item(), head.length);
        }
        return found;
    }
}
