package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action to the users holding a role in the review (author, moderator, reviewer, creator).
 */
public class Role extends PrincipalAssociation {
    /**
     * A plain string, kept as given. Nothing here checks it against the known role names.
     */
    private String roleName;

    Role() {
    }

    public Role(PermissionScheme permissionScheme, String actionName, String roleName) {
        super(permissionScheme, actionName);
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
