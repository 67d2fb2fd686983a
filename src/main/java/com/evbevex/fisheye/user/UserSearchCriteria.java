/*
 * A fluent builder for user searches: create(), then withPermissions and email, each returning the
 * same object. toRestriction turns it into a Crowd search restriction that ANDs an active-user
 * term with an exact email term when an email is set.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Which users to find: active ones, optionally by email and holding global permissions.
 */
public class UserSearchCriteria {
    /**
     * It starts empty, and because it is an EnumSet, adding the same permission twice keeps a
     * single entry.
     */
    private final Set<GlobalPermissionType> globalUserPermission = EnumSet.noneOf(GlobalPermissionType.class);
    private String email;

    public static UserSearchCriteria create() {
        return new UserSearchCriteria();
    }

    public UserSearchCriteria withPermissions(GlobalPermissionType permission) {
        globalUserPermission.add(permission);
        return this;
    }

    public UserSearchCriteria email(String email) {
        this.email = email;
        return this;
    }

    public Set<GlobalPermissionType> getGlobalUserPermission() {
        return globalUserPermission;
    }

    public SearchRestriction toRestriction() {
        List<SearchRestriction> restrictions = new ArrayList<>();
        restrictions.add(Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true));
        if (email != null) {
            restrictions.add(Restriction.on(UserTermKeys.EMAIL).exactlyMatching(email));
        }
        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, restrictions);
    }
}
