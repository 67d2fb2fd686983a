package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action to every signed-in user.
 */
public class AllUser extends PrincipalAssociation {
    AllUser() {
    }

    /**
     * Holds no principal field: being this type is the whole grant.
     */
    public AllUser(PermissionScheme permissionScheme, String actionName) {
        super(permissionScheme, actionName);
    }
}
