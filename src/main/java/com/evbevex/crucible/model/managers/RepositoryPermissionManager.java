/*
 * Bulk-deletes, in one HQL delete, every repository permission held by the user with that
 * username; an unknown name matches no user and removes nothing.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;

/**
 * The repository permissions granted to users (cru_repository_user_permission).
 */
public class RepositoryPermissionManager {
    public void deleteUserPermissions(String username) {
        HibernateUtil.currentSession()
                .createQuery("delete from RepositoryUserPermission where user in (from FecruUser where username = :name)")
                .setParameter("name", username).executeUpdate();
    }
}
