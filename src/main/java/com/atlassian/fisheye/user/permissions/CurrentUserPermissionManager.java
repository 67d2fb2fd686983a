package com.atlassian.fisheye.user.permissions;

/**
 * The permissions of the user of the request being served.
 */
public interface CurrentUserPermissionManager {
    /** Whether the user may reach every admin page (a system administrator). */
    boolean canAccessAllAdminPages();
}
