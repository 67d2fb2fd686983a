package com.atlassian.fisheye;

/**
 * Is shown each item of a walk.
 */
public interface Visitor<T> {
    /**
     * Offers no way to stop the walk; StoppableVisitor does.
     */
    void visit(T item);
}
