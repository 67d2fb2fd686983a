package com.atlassian.fecru.properties;

import com.atlassian.fecru.user.FecruUser;

/**
 * Users' settings per repository (fe_user_rep_property). The table keeps no user's settings yet, so there is
 * nothing to delete.
 */
public class UserRepositoryPropertyManager {
    /**
     * Has no effect for any user, including null.
     */
    public void deleteUserProperties(FecruUser user) {
    }
}
