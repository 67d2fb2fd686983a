// Stand-in for the maker's concurrency library (atlassian-util-concurrent): LazyReference, a reference whose
// value is made by create() on the first get().
package com.atlassian.util.concurrent;

import java.lang.ref.WeakReference;

public abstract class LazyReference<T> extends WeakReference<T> {
    private T value;
    private boolean created;

    protected LazyReference() {
        super(null);
    }

    protected abstract T create() throws Exception;

    @Override
    public synchronized T get() {
        if (!created) {
            try {
                value = create();
            } catch (Exception e) {
                // The library throws its LazyReference.InitializationException here; this stub
                // throws IllegalStateException.
                throw new IllegalStateException(e);
            }
            created = true;
        }
        return value;
    }
}
