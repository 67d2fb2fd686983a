/*
 * Five independent change flags for a review item's file. The no-arg constructor leaves all five
 * false and the other constructor sets them once. With no setters, the flags never change
 * afterwards. Nothing here prevents more than one flag from being true.
 */
package com.atlassian.crucible.spi.data;

/**
 * How the file of a review item changed in its last revision.
 */
public class FisheyeReviewItemAttibutes {
    private boolean added;
    private boolean deleted;
    private boolean modified;
    private boolean moved;
    private boolean copied;

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isCopied() {
        return copied;
    }

    public FisheyeReviewItemAttibutes() {
    }

    public FisheyeReviewItemAttibutes(boolean added, boolean deleted, boolean modified, boolean moved, boolean copied) {
        this.added = added;
        this.deleted = deleted;
        this.modified = modified;
        this.moved = moved;
        this.copied = copied;
    }
}
