// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

/**
 * A view of the items of another space under a prefix, with the prefix taken off. The callers use
 * it exactly as they use {@link ag} (new J(db, prefix), then d(cu) and cu.v(0)), so it is one.
 */
public class J extends ag {

    public J(ac space, y prefix) {
        super(space, prefix);
    }
}
