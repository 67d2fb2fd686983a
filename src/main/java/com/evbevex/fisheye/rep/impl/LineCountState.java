package com.evbevex.fisheye.rep.impl;

/**
 * How far the line counts of a revision are known: fully, or not yet.
 */
public enum LineCountState {
    FULL(0), PENDING(1);

    private final int value;

    LineCountState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values map to FULL rather than failing, so any stored value other than 0 or 1 reads
     * as fully counted.
     */
    public static LineCountState getState(int value) {
        for (LineCountState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return FULL;
    }
}
