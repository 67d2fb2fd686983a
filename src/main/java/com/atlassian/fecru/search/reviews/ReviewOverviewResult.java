package com.atlassian.fecru.search.reviews;

import java.util.Set;

/**
 * A review a search found: its perma id, state and earlier perma ids.
 */
public class ReviewOverviewResult {
    private final String permaId;
    private final String state;
    private final Set<String> permaIds;

    /**
     * permaIds is the set given, not a copy, and getPermaIds returns that same set.
     */
    public ReviewOverviewResult(String permaId, String state, Set<String> permaIds) {
        this.permaId = permaId;
        this.state = state;
        this.permaIds = permaIds;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getState() {
        return state;
    }

    public Set<String> getPermaIds() {
        return permaIds;
    }
}
