package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The patches of one patch source of a review: the patch and its later iterations.
 */
public class PatchGroupData {
    /**
     * Kept as passed, not copied. Its order is whatever the caller supplied.
     */
    private final List<PatchData> patches;
    private final String sourceName;
    private final String displayName;

    public PatchGroupData(List<PatchData> patches, String sourceName, String displayName) {
        this.patches = patches;
        this.sourceName = sourceName;
        this.displayName = displayName;
    }

    public List<PatchData> getPatches() {
        return patches;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
