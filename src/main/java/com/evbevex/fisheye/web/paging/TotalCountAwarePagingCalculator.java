/*
 * Reads page and numPerPage from the request, falling back to 1 and 30, and builds a calculator
 * that clamps them against the total.
 */
package com.evbevex.fisheye.web.paging;

import javax.servlet.http.HttpServletRequest;

/**
 * The paging of a list whose total is known.
 */
public class TotalCountAwarePagingCalculator extends PagingCalculator {
    private TotalCountAwarePagingCalculator(int page, int numPerPage, int total) {
        super(page, numPerPage, total);
    }

    public static PagingCalculator getPagingCalculator(HttpServletRequest request, int total) {
        return new TotalCountAwarePagingCalculator(intParam(request, "page", 1), intParam(request, "numPerPage", 30), total);
    }

    private static int intParam(HttpServletRequest request, String name, int otherwise) {
        try {
            // A missing parameter gives parseInt(null), which throws NumberFormatException just as
            // non-numeric text does, so both fall back; zero or negative numbers are passed on and
            // clamped.
            return Integer.parseInt(request.getParameter(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
