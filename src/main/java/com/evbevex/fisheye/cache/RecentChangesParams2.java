package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a search for changesets asks: a path they change, a date range, a committer they must have or any of several,
 * newest first (direction 0) or oldest first (1), and how many to return (0 for all).
 */
public class RecentChangesParams2 {
    /**
     * Never null, because setBasePath turns null into ROOT, so readers need not check it.
     */
    private Path basePath = Path.ROOT;
    private String compulsoryCommitter;
    /**
     * Insertion-ordered and deduplicated, so a committer added twice is kept once.
     * getAnyCommitters hands out this live set, so changes made through it change the search.
     */
    private final Set<String> anyCommitters = new LinkedHashSet<String>();
    /**
     * With the defaults of 0, a search runs newest first and returns all matches.
     */
    private int searchDirection;
    private int maxReturn;
    /**
     * A null bound leaves that side of the date range open.
     */
    private Long minDate;
    private Long maxDate;

    /** The earliest changeset date (ms, inclusive), or null. */
    public Long getMinDate() {
        return minDate;
    }

    public void setMinDate(Long minDate) {
        this.minDate = minDate;
    }

    /** The latest changeset date (ms, inclusive), or null. */
    public Long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Long maxDate) {
        this.maxDate = maxDate;
    }

    public Path getBasePath() {
        return basePath;
    }

    public void setBasePath(Path basePath) {
        this.basePath = basePath == null ? Path.ROOT : basePath;
    }

    public String getCompulsoryCommitter() {
        return compulsoryCommitter;
    }

    public void setCompulsoryCommitter(String compulsoryCommitter) {
        this.compulsoryCommitter = compulsoryCommitter;
    }

    public Set<String> getAnyCommitters() {
        return anyCommitters;
    }

    public void addAnyCommiter(String committer) {
        anyCommitters.add(committer);
    }

    public int getSearchDirection() {
        return searchDirection;
    }

    public void setSearchDirection(int searchDirection) {
        this.searchDirection = searchDirection;
    }

    public int getMaxReturn() {
        return maxReturn;
    }

    public void setMaxReturn(int maxReturn) {
        this.maxReturn = maxReturn;
    }
}
