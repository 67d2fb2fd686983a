/*
 * Describes one run of consecutive lines in blame output: where the run starts, how many lines it
 * spans, and which revision and original line it came from. Length is the only count that can
 * change; incLength grows it as neighbouring lines join the run. Chunks are ordered by start line.
 */
package com.evbevex.fisheye.rep;

/**
 * A run of lines of a file revision that come from one revision: lines start..start+length-1, which were
 * lines originalStartingLine.. of revision revId.
 */
public class BlameChunk implements Comparable<BlameChunk> {
    private final int start;
    private final int originalStartingLine;
    private int length;
    private final int revId;
    private BlameInfo blameInfo;

    public BlameChunk(int start, int originalStartingLine, int length, int revId) {
        this.start = start;
        this.originalStartingLine = originalStartingLine;
        this.length = length;
        this.revId = revId;
    }

    /** A run of one line so far, from a known revision. */
    public BlameChunk(BlameInfo blameInfo, int start, int originalStartingLine) {
        this(blameInfo, start, originalStartingLine, 1);
    }

    public BlameChunk(BlameInfo blameInfo, int start, int originalStartingLine, int length) {
        // The revision id comes from the info only when it is a FileRevision; any other BlameInfo,
        // or null, records -1.
        this(start, originalStartingLine, length, blameInfo instanceof FileRevision ? ((FileRevision) blameInfo).getRevID() : -1);
        this.blameInfo = blameInfo;
    }

    public void incLength(int lines) {
        length += lines;
    }

    public BlameInfo getBlameInfo() {
        return blameInfo;
    }

    public void setBlameInfo(BlameInfo blameInfo) {
        this.blameInfo = blameInfo;
    }

    public int getStart() {
        return start;
    }

    public int getOriginalStartingLine() {
        return originalStartingLine;
    }

    public int getLength() {
        return length;
    }

    public int getRevId() {
        return revId;
    }

    @Override
    public int compareTo(BlameChunk o) {
        // Orders by start line only, so two chunks starting on the same line compare equal
        // whatever their revisions.
        return Integer.compare(start, o.start);
    }

    @Override
    public String toString() {
        return start + "+" + length + "<-" + revId + ":" + originalStartingLine;
    }
}
