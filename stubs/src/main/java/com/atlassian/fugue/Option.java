// Stand-in for the maker's functional library (fugue): a value that may be missing.
package com.atlassian.fugue;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    /**
     * Here some(null) behaves as none(); fugue's some() rejects null.
     */
    public T getOrElse(T other) {
        return value != null ? value : other;
    }
}
