// Stand-in for the embedded Crowd library (the maker's sign-in service): the properties of a user.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.restriction.Property;

public class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>(u -> ((User) u).getName());
    public static final Property<String> EMAIL = new Property<>(u -> ((User) u).getEmailAddress());
    public static final Property<String> DISPLAY_NAME = new Property<>(u -> ((User) u).getDisplayName());
    public static final Property<Boolean> ACTIVE = new Property<>(u -> ((User) u).isActive());
}
