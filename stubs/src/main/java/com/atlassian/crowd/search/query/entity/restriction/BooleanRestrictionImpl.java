// Stand-in for the embedded Crowd library (the maker's sign-in service): conditions joined by AND or OR.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.Arrays;
import java.util.List;

/**
 * Evaluates the conditions itself; the library's class just holds them for a directory.
 */
public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic logic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic logic, SearchRestriction... restrictions) {
        this(logic, Arrays.asList(restrictions));
    }

    public BooleanRestrictionImpl(BooleanLogic logic, List<SearchRestriction> restrictions) {
        this.logic = logic;
        this.restrictions = restrictions;
    }

    public boolean test(Object entity) {
        return logic == BooleanLogic.AND ? restrictions.stream().allMatch(r -> r.test(entity))
                : restrictions.stream().anyMatch(r -> r.test(entity));
    }
}
