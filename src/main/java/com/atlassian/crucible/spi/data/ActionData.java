package com.atlassian.crucible.spi.data;

/**
 * An action or state transition a user may take on a review.
 */
public class ActionData {
    private final String name;
    private final String displayName;

    /**
     * name identifies the action; displayName is the text shown to users.
     */
    public ActionData(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
