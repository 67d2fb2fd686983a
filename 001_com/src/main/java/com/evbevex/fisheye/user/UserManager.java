package com.evbevex.fisheye.user;

import javax.servlet.http.HttpServletRequest;

/**
 * The users of this instance and who is logged in.
 */
public interface UserManager {
    /** Usernames are compared and stored lower-cased. */
    java.util.function.Function<String, String> USERNAME_NORMALIZATION = name -> name.toLowerCase(java.util.Locale.US);

    /** Whether the user logged in on the request is a system administrator. */
    boolean hasSysAdminPrivileges(HttpServletRequest request);
}
