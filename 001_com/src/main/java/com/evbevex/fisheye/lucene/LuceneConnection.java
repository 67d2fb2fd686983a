package com.evbevex.fisheye.lucene;

import org.apache.lucene.util.Version;

/**
 * A connection to a set of Lucene indexes.
 */
public class LuceneConnection<T> {
    public static final Version VERSION = Version.LUCENE_36;

    private final T indexes;

    public LuceneConnection(T indexes) {
        this.indexes = indexes;
    }

    public T get() {
        return indexes;
    }
}
