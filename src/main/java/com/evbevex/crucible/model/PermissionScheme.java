package com.evbevex.crucible.model;

/**
 * A named set of permissions that projects use; its grants are the principal associations that name it.
 *
 * @see com.evbevex.crucible.model.principalAssociations.PrincipalAssociation
 */
public class PermissionScheme {
    /**
     * Holds only an id and a name. Grants point at a scheme; the scheme does not list them.
     */
    private Integer id;
    private String name;

    PermissionScheme() {
    }

    public PermissionScheme(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
