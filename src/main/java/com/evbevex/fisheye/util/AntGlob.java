/*
 * Holds an Ant-style path pattern and whether matching it is case-sensitive; the constructor only
 * stores both values.
 */
package com.evbevex.fisheye.util;

/**
 * An Ant-style path pattern (*, **, ?).
 */
public class AntGlob {
    private final String pattern;
    private final boolean caseSensitive;

    public AntGlob(String pattern, boolean caseSensitive) {
        this.pattern = pattern;
        this.caseSensitive = caseSensitive;
    }
}
