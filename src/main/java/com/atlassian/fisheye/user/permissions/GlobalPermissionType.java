package com.atlassian.fisheye.user.permissions;

import java.util.EnumSet;
import java.util.Set;

/**
 * A permission to use a product, granted to groups (cru_global_permission).
 */
public enum GlobalPermissionType {
    FISHEYE_USER, CRUCIBLE_USER;

    /**
     * Passed to hasPermissions, it requires both products.
     */
    public static final Set<GlobalPermissionType> FISHEYE_AND_CRUCIBLE = EnumSet.of(FISHEYE_USER, CRUCIBLE_USER);
}
