package com.evbevex.fisheye.util;

/**
 * A holder of one value, which may be null; an unset holder tells "not looked up" from "looked up, none".
 */
public class ObjectReference<T> {
    private T value;

    public ObjectReference() {
    }

    public ObjectReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Null is allowed and replaces any earlier value.
     */
    public void set(T value) {
        this.value = value;
    }
}
