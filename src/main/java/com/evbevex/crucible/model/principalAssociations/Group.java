/*
 * Grants a permission scheme's action to a group named by a plain string, kept beside the scheme
 * and action that PrincipalAssociation holds.
 */
package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action to the members of a group.
 */
public class Group extends PrincipalAssociation {
    private String groupName;

    Group() {
    }

    public Group(PermissionScheme permissionScheme, String actionName, String groupName) {
        super(permissionScheme, actionName);
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
