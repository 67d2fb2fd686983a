// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

/**
 * An entity class: a named marker component that starts the items of one table or index
 * (cu.a(I)). Two markers with the same name are the same component, also after a reload.
 */
public final class I {
    final String name;

    public I(String name) {
        if (name == null) {
            throw new NullPointerException("entity class name");
        }
        this.name = name;
    }

    @Override
    public String toString() {
        return "class:" + name;
    }
}
