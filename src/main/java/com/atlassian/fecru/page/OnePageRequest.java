package com.atlassian.fecru.page;

/**
 * A request for all results as one page.
 */
public class OnePageRequest extends PageRequest {
    private OnePageRequest() {
        // One below Integer.MAX_VALUE, so fetching the limit plus one still fits an int:
        // 2147483646 + 1 = 2147483647.
        super(0, Integer.MAX_VALUE - 1);
    }

    public static PageRequest createNoLimit() {
        return new OnePageRequest();
    }
}
