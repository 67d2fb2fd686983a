package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.AnchorData;

/**
 * A patch could not be anchored to the repository asked for.
 */
public class PatchAnchorFailedException extends Exception {
    private AnchorData anchorData;

    public AnchorData getAnchorData() {
        return anchorData;
    }

    /**
     * Checked; anchorData holds the anchor that was asked for, for the caller to inspect.
     */
    public PatchAnchorFailedException(String message, AnchorData anchorData) {
        super(message);
        this.anchorData = anchorData;
    }
}
