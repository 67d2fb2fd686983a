/*
 * Holds the criteria ActivityItemManager reads: repository, path, optional date bounds and an item
 * cap. The public constructor sets repository, committer and path. The Builder instead fills one
 * private instance field by field, and build hands back that same instance.
 */
package com.atlassian.fisheye.activity;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.Date;
import java.util.TimeZone;

/**
 * What an activity search asks for: a repository, a committer and a path; the watches' searches ask for the
 * FishEye commits of a repository under a path, between two dates.
 */
public class ActivityItemSearchParams {
    private String repository;
    private String committer;
    private Path path;
    private Date minDate;
    private Date maxDate;
    /**
     * Integer.MAX_VALUE means no cap in practice, since no list can be longer.
     */
    private int maxItems = Integer.MAX_VALUE;

    public ActivityItemSearchParams(String repository, String committer, Path path) {
        this.repository = repository;
        this.committer = committer;
        this.path = path;
    }

    private ActivityItemSearchParams() {
    }

    public String getRepository() {
        return repository;
    }

    public String getCommitter() {
        return committer;
    }

    public Path getPath() {
        return path;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public static class Builder {
        /**
         * build returns this very object. Setter calls made after build change params already
         * handed out, and building twice yields the same instance.
         */
        private final ActivityItemSearchParams params = new ActivityItemSearchParams();

        /** Commits only: reviews are not searched. */
        public Builder excludeCrucible() {
            return this;
        }

        public Builder excludeExternals() {
            return this;
        }

        public Builder includeFisheye() {
            return this;
        }

        public Builder setWbFilter(WaybackSpec wayback) {
            return this;
        }

        public Builder repository(String repository) {
            params.repository = repository;
            return this;
        }

        /**
         * A null date leaves that side of the range open.
         */
        public Builder minDate(Date minDate) {
            params.minDate = minDate;
            return this;
        }

        public Builder maxDate(Date maxDate) {
            params.maxDate = maxDate;
            return this;
        }

        /**
         * Sets the repository too, so whichever of path and repository is called last decides it.
         */
        public Builder path(String repository, Path path) {
            params.repository = repository;
            params.path = path;
            return this;
        }

        public Builder timeZone(TimeZone timeZone) {
            return this;
        }

        /**
         * A cap of 0 makes the search return no items.
         */
        public Builder maxItems(int maxItems) {
            params.maxItems = maxItems;
            return this;
        }

        public ActivityItemSearchParams build() {
            return params;
        }
    }
}
