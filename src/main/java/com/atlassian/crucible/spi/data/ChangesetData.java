package com.atlassian.crucible.spi.data;

/**
 * A changeset named by its id, to be added to a review.
 */
public class ChangesetData {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Leaves id null until setId is called.
     */
    public ChangesetData() {
    }

    public ChangesetData(String id) {
        this.id = id;
    }
}
