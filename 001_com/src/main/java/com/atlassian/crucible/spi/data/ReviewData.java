package com.atlassian.crucible.spi.data;

/**
 * A review as the services hand it out.
 */
public class ReviewData {
    public enum ReviewType {
        REVIEW, SNIPPET
    }
}
