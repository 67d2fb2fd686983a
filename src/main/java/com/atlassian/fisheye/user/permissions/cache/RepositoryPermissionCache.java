package com.atlassian.fisheye.user.permissions.cache;

import com.evbevex.crucible.hibernate.HibernateUtil;

/**
 * Answers whether a user was granted a permission on a repository (cru_repo_user_perm); asks the database each time.
 */
public class RepositoryPermissionCache {
    public boolean hasUserPermission(String username, String repositoryName) {
        // Stops at the first matching row: only existence counts, not which permission the row
        // grants.
        return !HibernateUtil.currentSession()
                .createQuery("select p.id from RepositoryUserPermission p where p.user.username = :name and p.repositoryName = :rep")
                .setParameter("name", username).setParameter("rep", repositoryName).setMaxResults(1).list().isEmpty();
    }
}
