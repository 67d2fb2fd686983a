package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The state transitions of a detailed review.
 */
public class Transitions {
    /**
     * Public and mutable. It holds the caller's list, in the order given.
     */
    public List<ActionData> transitionData;

    public Transitions(List<ActionData> transitionData) {
        this.transitionData = transitionData;
    }
}
