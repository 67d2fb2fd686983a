package com.atlassian.fisheye;

/**
 * Is shown each item of a walk; returning false ends the walk.
 */
public interface StoppableVisitor<T> {
    /**
     * Return true to go on to the next item, or false to stop.
     */
    boolean visit(T item);
}
