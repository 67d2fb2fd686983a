// Stand-in for the embedded Crowd library (the maker's sign-in service): a condition on the users or groups a query returns.
package com.atlassian.crowd.search.query.entity.restriction;

public interface SearchRestriction {
    boolean test(Object entity);
}
