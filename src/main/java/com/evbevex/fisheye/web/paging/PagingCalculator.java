/*
 * Clamps the requested page into range at construction and derives that page's item offsets from
 * it.
 */
package com.evbevex.fisheye.web.paging;

import com.atlassian.fecru.page.PageRequest;

/**
 * Which page of a list a request shows: the "page" parameter (from 1) of "numPerPage" items (default 30).
 */
public class PagingCalculator {
    private final int page;
    private final int numPerPage;
    private final int total;

    protected PagingCalculator(int page, int numPerPage, int total) {
        this.numPerPage = Math.max(1, numPerPage);
        this.total = total;
        // Ceiling division, at least 1: a total of 65 at 30 per page gives (65+29)/30 = 3 pages,
        // so page 5 becomes 3, while a total of 0 keeps page 1.
        int lastPage = Math.max(1, (total + this.numPerPage - 1) / this.numPerPage);
        this.page = Math.min(Math.max(1, page), lastPage);
    }

    public int getPage() {
        return page;
    }

    public int getNumPerPage() {
        return numPerPage;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrentPageStart() {
        // Page 3 of 65 items at 30 per page starts at 60 and ends at min(65, 90) = 65.
        return Math.min(total, (page - 1) * numPerPage);
    }

    public int getCurrentPageEnd() {
        return Math.min(total, page * numPerPage);
    }

    public PageRequest createPageRequest() {
        return PageRequest.create((page - 1) * numPerPage, numPerPage);
    }
}
