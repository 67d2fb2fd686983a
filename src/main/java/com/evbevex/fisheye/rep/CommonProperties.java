/*
 * Maps each scan property to the dotted key string it is stored under; code reads that key through
 * the public value field, not name(), so renaming a constant keeps its stored key.
 */
package com.evbevex.fisheye.rep;

/**
 * The scan properties a repository cache keeps (CommonUtilDAO), by name.
 */
public enum CommonProperties {
    CONTENT_LASTPATHID("content.lastpathid"),
    COUNT_EMPTY_FLAG("count.empty.flag"),
    CREATE_ON_DEMAND("create.on.demand"),
    INDEXING_PHASE("indexing.phase"),
    INITIAL_CRU_DONE("initial.cru.done"),
    INITIAL_DONE("initial.done"),
    INITIAL_INDEX_TARGET("initial.index.target"),
    LAST_INFILL("last.infill"),
    LAST_MODIFIED("last.modified"),
    META_LASTCHANGESETID("meta.lastchangesetid"),
    NUM_EMPTY_CS("num.empty.cs"),
    PHASE("phase"),
    PHASE1_SLURP("phase1.slurp"),
    QUICKSEARCH_RESLURPED("quicksearch.reslurped"),
    QUICKSEARCH_VERSION("quicksearch.version");

    /**
     * For example, INITIAL_CRU_DONE.value is "initial.cru.done".
     */
    public final String value;

    CommonProperties(String value) {
        this.value = value;
    }
}
