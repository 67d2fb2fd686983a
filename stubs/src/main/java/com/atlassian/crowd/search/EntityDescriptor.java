// Stand-in for the embedded Crowd library (the maker's sign-in service): what a query searches: users or groups.
package com.atlassian.crowd.search;

public class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();
    private static final EntityDescriptor GROUP = new EntityDescriptor();

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public boolean isUser() {
        return this == USER;
    }
}
