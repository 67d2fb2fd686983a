// Stand-in for the embedded Crowd library (the maker's sign-in service): the condition every entity meets.
package com.atlassian.crowd.search.query.entity.restriction;

public class NullRestriction implements SearchRestriction {
    public static final NullRestriction INSTANCE = new NullRestriction();

    public boolean test(Object entity) {
        return true;
    }
}
