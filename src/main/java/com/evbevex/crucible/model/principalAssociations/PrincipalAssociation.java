package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of a permission scheme: who (given by the subclass) may do an action.
 */
public abstract class PrincipalAssociation {
    private Integer id;
    private PermissionScheme permissionScheme;
    private String actionName;

    /**
     * Leaves every field null, including the scheme and the action name.
     */
    PrincipalAssociation() {
    }

    /**
     * Package-private, so only the grant kinds in this package can be built with a scheme and an
     * action.
     */
    PrincipalAssociation(PermissionScheme permissionScheme, String actionName) {
        this.permissionScheme = permissionScheme;
        this.actionName = actionName;
    }

    public Integer getId() {
        return id;
    }

    public PermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    /**
     * The name of the action granted, such as "action:viewReview".
     */
    public String getActionName() {
        return actionName;
    }
}
