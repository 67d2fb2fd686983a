package com.evbevex.fisheye.user;

/**
 * Which groups to find: names starting with a prefix and containing a part.
 */
public class GroupSearchCriteria {
    private final String prefix;
    private final String namePart;

    /**
     * Both parts are stored as given; null or empty values are not checked here.
     */
    public GroupSearchCriteria(String prefix, String namePart) {
        this.prefix = prefix;
        this.namePart = namePart;
    }

    public String prefix() {
        return prefix;
    }

    public String namePart() {
        return namePart;
    }
}
