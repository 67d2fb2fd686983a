// Stand-in for the embedded Crowd library (the maker's sign-in service): the properties of a group.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.query.entity.restriction.Property;

public class GroupTermKeys {
    public static final Property<String> NAME = new Property<>(g -> ((Group) g).getName());
    /**
     * Every group reads as active in this stub; Crowd uses the group's own active flag.
     */
    public static final Property<Boolean> ACTIVE = new Property<>(g -> true);
}
