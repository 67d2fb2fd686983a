package com.atlassian.fecru.search.common.api;

/**
 * What a quick search is limited to: a user's items (null for anyone's) and a time bucket.
 */
public class SearchScope {
    /**
     * Null for items of any user.
     */
    private final String user;
    private final QuickSearchTimeBucket timeBucket;

    /**
     * Both values are kept as given, and no default bucket replaces a null one.
     */
    public SearchScope(String user, QuickSearchTimeBucket timeBucket) {
        this.user = user;
        this.timeBucket = timeBucket;
    }

    public String getUser() {
        return user;
    }

    public QuickSearchTimeBucket getTimeBucket() {
        return timeBucket;
    }
}
