package com.evbevex.crucible.model;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a user or group may do in a repository.
 */
public enum RepositoryPermission {
    READ;

    /**
     * READ is the only permission, so this set holds every one.
     */
    public static final Set<RepositoryPermission> ALL_READ_PERMISSIONS = EnumSet.of(READ);
}
