/*
 * Adds to a user's names the flag of whether this reviewer has completed, fixed at construction.
 */
package com.atlassian.crucible.spi.data;

/**
 * A reviewer of a review, with whether the reviewer has completed.
 */
public class ReviewerData extends UserData {
    private final boolean completed;

    public ReviewerData(String userName, String displayName, boolean completed) {
        super(userName, displayName);
        this.completed = completed;
    }

    public ReviewerData(String userName, String displayName, String avatarUrl, boolean completed) {
        // The page URL is passed as null, so only the avatar address is kept.
        super(userName, displayName, null, avatarUrl);
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}
