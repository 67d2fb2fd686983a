package com.evbevex.fisheye.rep.impl;

/**
 * The line count of a file revision and the lines its change added and removed.
 */
public class LineData {
    private final int lineCount;
    private final int linesAdded;
    private final int linesRemoved;

    /**
     * The three counts are stored as given. Nothing checks that they are non-negative or
     * consistent with each other.
     */
    public LineData(int lineCount, int linesAdded, int linesRemoved) {
        this.lineCount = lineCount;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }
}
