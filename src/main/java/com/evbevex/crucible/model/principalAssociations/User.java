/*
 * Grants a permission scheme's action to one FecruUser, kept beside the scheme and action that
 * PrincipalAssociation holds; the no-argument constructor leaves all three null.
 */
package com.evbevex.crucible.model.principalAssociations;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action to one user.
 */
public class User extends PrincipalAssociation {
    private FecruUser user;

    User() {
    }

    public User(PermissionScheme permissionScheme, String actionName, FecruUser user) {
        super(permissionScheme, actionName);
        this.user = user;
    }

    public FecruUser getUser() {
        return user;
    }
}
