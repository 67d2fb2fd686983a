package com.atlassian.crucible.activity.lucene;

/**
 * The Lucene indexes of reviews, each a folder of the review index.
 */
public enum CrucibleIndexes {
    /**
     * The only index of this enum.
     */
    REVIEW
}
