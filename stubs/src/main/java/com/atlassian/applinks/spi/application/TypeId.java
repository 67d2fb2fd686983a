// Stand-in for the maker's application links library: the id of an application type ("jira", ...).
package com.atlassian.applinks.spi.application;

import com.atlassian.applinks.api.ApplicationType;

public final class TypeId {
    private final String id;

    public TypeId(String id) {
        this.id = id;
    }

    /** The id of the type: its class name without "ApplicationType", lower case. */
    public static TypeId getTypeId(ApplicationType type) {
        return new TypeId(type.getClass().getSimpleName().replace("ApplicationType", "").toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeId && id.equals(((TypeId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
