package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The actions of a detailed review.
 */
public class Actions {
    public List<ActionData> actionData;

    /**
     * Keeps the given list itself, not a copy.
     */
    public Actions(List<ActionData> actionData) {
        this.actionData = actionData;
    }
}
