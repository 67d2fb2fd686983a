package com.atlassian.fisheye.dag;

import java.util.Iterator;

/**
 * Walks the nodes of a graph; prune() stops the walk from going on below the node returned last.
 */
public interface GraphIterator<N> extends Iterator<N> {
    /**
     * Applies to the node last returned by next().
     */
    void prune();
}
