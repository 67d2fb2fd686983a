package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.FecruUser;

import java.util.Locale;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

/**
 * The users of this instance and who is logged in.
 */
public interface UserManager {
    /** How user names compare. */
    Function<String, String> USERNAME_NORMALIZATION = name -> name.toLowerCase(Locale.ENGLISH);

    FecruUser getUser(String username);

    FecruUser getLicensedUser(String username);

    /** Whether the user logged in on the request is a system administrator. */
    boolean hasSysAdminPrivileges(HttpServletRequest request);
}
