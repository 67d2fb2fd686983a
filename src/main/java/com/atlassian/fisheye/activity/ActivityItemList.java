package com.atlassian.fisheye.activity;

import java.util.List;

/**
 * The items an activity search found, and the failures it met on the way.
 */
public class ActivityItemList {
    private final List<ActivityItem> items;
    private final List<Exception> exceptions;

    public ActivityItemList(List<ActivityItem> items, List<Exception> exceptions) {
        // Both lists are kept as given and not copied, so a caller's later changes show through.
        this.items = items;
        this.exceptions = exceptions;
    }

    public List<ActivityItem> getItems() {
        return items;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
