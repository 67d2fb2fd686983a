package com.atlassian.fecru.page;

/**
 * A page of results to fetch: where it starts and how many it holds at most.
 */
public class PageRequest {
    /**
     * Position of the first result; limit is the most results the page holds.
     */
    private final int start;
    private final int limit;

    /**
     * Protected so a subclass such as OnePageRequest can fix its own start and limit.
     */
    protected PageRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public static PageRequest create(int start, int limit) {
        return new PageRequest(start, limit);
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
