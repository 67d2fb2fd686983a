/*
 * Pairs the path of a tree to include with whether it is matched case-sensitively, both fixed when
 * made.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.Path;

/**
 * A tree a repository's scan includes.
 */
public class IncludeTree {
    private final Path path;
    private final boolean caseSensitive;

    public IncludeTree(Path path, boolean caseSensitive) {
        this.path = path;
        this.caseSensitive = caseSensitive;
    }
}
