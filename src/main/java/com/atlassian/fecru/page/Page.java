package com.atlassian.fecru.page;

import java.util.List;

/**
 * One page of results, and whether more follow.
 */
public class Page<T> {
    private final List<T> values;
    private final int start;
    private final boolean lastPage;

    private Page(List<T> values, int start, boolean lastPage) {
        this.values = values;
        this.start = start;
        this.lastPage = lastPage;
    }

    public List<T> getValues() {
        return values;
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return values.size();
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public static class Builder {
        /** A page from results fetched with one more than the limit: that extra one only tells that more follow. */
        public static <T> Page<T> buildFromLimitPlusOneCollection(List<T> values, PageRequest request) {
            // Last only when the extra result did not come. For example, with limit 10, 11 values
            // give a page that is not last and shows the first 10, while 10 or fewer give a last
            // page.
            boolean last = values.size() <= request.getLimit();
            // subList is a view backed by the list given, so changes to one show in the other.
            return new Page<>(last ? values : values.subList(0, request.getLimit()), request.getStart(), last);
        }
    }
}
