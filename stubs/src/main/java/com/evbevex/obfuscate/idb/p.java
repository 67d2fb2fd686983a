// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

/**
 * An attribute: a named marker component that follows an entity id and precedes the attribute's
 * values (cu.a(p)). Two markers with the same name are the same component, also after a reload.
 */
public final class p {
    final String name;

    public p(String name) {
        if (name == null) {
            throw new NullPointerException("attribute name");
        }
        this.name = name;
    }

    @Override
    public String toString() {
        return "attribute:" + name;
    }
}
