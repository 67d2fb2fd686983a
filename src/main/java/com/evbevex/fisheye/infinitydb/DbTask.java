package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idb.ac;

/**
 * Work done on a cache store under its write lock, committed when it returns.
 */
public interface DbTask<T> {
    T perform(ac db);
}
