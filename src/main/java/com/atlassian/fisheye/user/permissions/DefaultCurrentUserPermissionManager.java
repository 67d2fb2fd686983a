/*
 * Decides whether a user may reach a repository through stored per-user repository grants.
 */
package com.atlassian.fisheye.user.permissions;

import com.atlassian.fisheye.user.permissions.cache.RepositoryPermissionCache;
import com.evbevex.crucible.model.RepositoryPermission;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Set;

/**
 * The permissions a user holds on repositories.
 */
public class DefaultCurrentUserPermissionManager {
    public static boolean hasUserAnyEffectivePermissionToRepository(String username, RepositoryHandle handle,
                                                                    Set<RepositoryPermission> permissions,
                                                                    RepositoryPermissionCache cache) {
        // True only when the permission set is non-empty, a username is given and a grant for that
        // user on the repository's name exists; because && short-circuits, an empty set or null
        // username returns false without querying the database.
        return !permissions.isEmpty() && username != null && cache.hasUserPermission(username, handle.getName());
    }
}
