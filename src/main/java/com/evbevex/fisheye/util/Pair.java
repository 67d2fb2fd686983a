/*
 * An immutable pair of two values, each of which may be null, built through newInstance. Equality
 * and the hash code both cover the two values, so pairs can serve as map or set keys.
 */
package com.evbevex.fisheye.util;

import java.util.Objects;

/**
 * Two values, equal when both are equal.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> newInstance(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(first, ((Pair) o).first) && Objects.equals(second, ((Pair) o).second);
    }

    public int hashCode() {
        return Objects.hash(first, second);
    }
}
