package com.evbevex.fisheye.rep;

import java.util.List;

/**
 * The blame of a file revision: its lines in runs, each run with the revision it comes from.
 */
public class Blame {
    /**
     * Held as given, not copied; chunks order by start line when sorted.
     */
    private final List<BlameChunk> chunks;

    public Blame(List<BlameChunk> chunks) {
        this.chunks = chunks;
    }

    public List<BlameChunk> getChunks() {
        return chunks;
    }
}
