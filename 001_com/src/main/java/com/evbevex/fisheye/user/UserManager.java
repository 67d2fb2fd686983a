package com.evbevex.fisheye.user;

import javax.servlet.http.HttpServletRequest;

/**
 * The users of this instance and who is logged in.
 */
public interface UserManager {

    /** Whether the user logged in on the request is a system administrator. */
    boolean hasSysAdminPrivileges(HttpServletRequest request);
}
