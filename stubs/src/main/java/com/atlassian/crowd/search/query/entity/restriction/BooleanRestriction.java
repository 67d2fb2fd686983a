// Stand-in for the embedded Crowd library (the maker's sign-in service): conditions joined by AND or OR.
package com.atlassian.crowd.search.query.entity.restriction;

public interface BooleanRestriction extends SearchRestriction {
    enum BooleanLogic { AND, OR }
}
