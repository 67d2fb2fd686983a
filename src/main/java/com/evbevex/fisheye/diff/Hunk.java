package com.evbevex.fisheye.diff;

import java.util.Comparator;

/**
 * A changed region of a diff: lines from..from+fromCount-1 of the old text became to..to+toCount-1 of the new.
 */
public class Hunk {
    /**
     * Orders hunks by their start in the old text, then by their start in the new one.
     */
    public static final Comparator<Hunk> comp = Comparator.comparingInt(Hunk::getFrom).thenComparingInt(Hunk::getTo);

    private final int from;
    private final int to;
    private final int fromCount;
    private final int toCount;

    /**
     * Counts may be 0: fromCount 0 only inserts lines, toCount 0 only removes them.
     */
    public Hunk(int from, int to, int fromCount, int toCount) {
        this.from = from;
        this.to = to;
        this.fromCount = fromCount;
        this.toCount = toCount;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getFromCount() {
        return fromCount;
    }

    public int getToCount() {
        return toCount;
    }
}
