/*
 * Collects the conditions for a log item search through chained calls, starting from create().
 * Each setter returns this. reviewIds and actions add to their lists on every call, while minDate,
 * limit and order replace any earlier value. maxDate and start have no setters here and so stay
 * null. Unset values stay null, which the boxed Integer fields allow for start and limit.
 */
package com.evbevex.crucible.model.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Which log items {@link LogItemManager#getLogItems} returns: all its set conditions hold.
 */
public class LogItemSearchCriteria {
    private final List<Integer> reviewIds = new ArrayList<Integer>();
    private final List<String> actions = new ArrayList<String>();
    private Date minDate;
    private Date maxDate;
    private Order order;
    private Integer start;
    private Integer limit;

    public static LogItemSearchCriteria create() {
        return new LogItemSearchCriteria();
    }

    public LogItemSearchCriteria reviewIds(Integer... ids) {
        // Appends and keeps duplicates: reviewIds(1, 2) then reviewIds(2) leaves [1, 2, 2].
        reviewIds.addAll(Arrays.asList(ids));
        return this;
    }

    public LogItemSearchCriteria actions(Collection<String> actionKeys) {
        actions.addAll(actionKeys);
        return this;
    }

    public LogItemSearchCriteria minDate(Date date) {
        minDate = date;
        return this;
    }

    public LogItemSearchCriteria limit(int limit) {
        // The int is boxed, so after this call getLimit is never null.
        this.limit = limit;
        return this;
    }

    public LogItemSearchCriteria order(Order order) {
        this.order = order;
        return this;
    }

    public List<Integer> getReviewIds() {
        // Returns the internal list itself, so changes made by a caller change these criteria.
        return reviewIds;
    }

    public List<String> getActions() {
        return actions;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public Order getOrder() {
        return order;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }
}
