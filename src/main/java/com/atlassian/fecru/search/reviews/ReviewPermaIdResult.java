package com.atlassian.fecru.search.reviews;

/**
 * A review a search found, by its perma id.
 */
public class ReviewPermaIdResult {
    private final String permaId;

    /**
     * The perma id is stored as given; null is not rejected.
     */
    public ReviewPermaIdResult(String permaId) {
        this.permaId = permaId;
    }

    public String getPermaId() {
        return permaId;
    }
}
