package com.atlassian.crucible.spi.data;

import java.util.Set;

/**
 * The reviewers of a detailed review.
 */
public class Reviewers {
    /**
     * Must not be null: review creation iterates it directly whenever the holder is present.
     */
    public Set<ReviewerData> reviewer;

    public Reviewers(Set<ReviewerData> reviewer) {
        this.reviewer = reviewer;
    }
}
