package com.evbevex.fisheye.diff;

/**
 * How two texts are compared: whether white space counts.
 */
public class DiffOpts {
    private final boolean ignoreWhitespace;

    public DiffOpts(boolean ignoreWhitespace) {
        this.ignoreWhitespace = ignoreWhitespace;
    }

    public boolean isIgnoreWhitespace() {
        return ignoreWhitespace;
    }

    /** The line as it is compared. */
    public String normalize(String line) {
        // White space is removed entirely rather than collapsed, so "a b" and "ab" compare equal.
        return ignoreWhitespace ? line.replaceAll("\\s+", "") : line;
    }
}
