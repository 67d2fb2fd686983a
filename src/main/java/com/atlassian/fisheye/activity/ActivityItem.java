package com.atlassian.fisheye.activity;

import java.util.Date;

/**
 * Something that happened: a commit, a review event.
 */
public interface ActivityItem {
    /**
     * Items are ordered by this date, newest first.
     */
    Date getDate();
}
