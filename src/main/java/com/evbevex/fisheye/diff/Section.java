package com.evbevex.fisheye.diff;

/**
 * A section of a diff: fromLength lines from line fromStart (from 0) of the old text stand against toLength lines
 * from line toStart of the new one.
 */
public class Section {
    private final int fromStart;
    private final int fromLength;
    private final int toStart;
    private final int toLength;

    /**
     * No value is checked; SectionView relies on fromStart being the number of the first of its
     * old lines.
     */
    public Section(int fromStart, int fromLength, int toStart, int toLength) {
        this.fromStart = fromStart;
        this.fromLength = fromLength;
        this.toStart = toStart;
        this.toLength = toLength;
    }

    public int getFromStart() {
        return fromStart;
    }

    public int getFromLength() {
        return fromLength;
    }

    public int getToStart() {
        return toStart;
    }

    public int getToLength() {
        return toLength;
    }
}
