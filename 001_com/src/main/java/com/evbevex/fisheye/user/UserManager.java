package com.evbevex.fisheye.user;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.servlet.http.HttpServletRequest;

/**
 * The users of this instance and who is logged in.
 */
public interface UserManager {

    /** Whether the user logged in on the request is a system administrator. */
    boolean hasSysAdminPrivileges(HttpServletRequest request);

    /** Whether the user (null: anonymous) may see the repository. */
    boolean hasPermissionToAccess(Principal user, RepositoryHandle handle);
}
