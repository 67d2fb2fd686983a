package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action to users who are not signed in.
 */
public class Anonymous extends PrincipalAssociation {
    Anonymous() {
    }

    /**
     * Holds no principal field: being this type is the whole grant.
     */
    public Anonymous(PermissionScheme permissionScheme, String actionName) {
        super(permissionScheme, actionName);
    }
}
