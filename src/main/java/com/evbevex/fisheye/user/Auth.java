package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.AuthType;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authenticator: checks passwords and vouches for users.
 */
public interface Auth {
    AuthType getAuthType();

    /** Whether users it vouches for but the program doesn't know yet are added. */
    boolean getAutoAdd();

    /** The user's token when the password is right, else null. */
    AuthTok authenticate(String username, String password, HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    /** A token for a user known to it, without a password, or null. */
    AuthTok recreateAuth(String username) throws AuthenticationException;

    /** A token the request itself carries (single sign-on), or null. */
    AuthTok getToken(HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    /**
     * Whether a user logged in earlier still counts as logged in for this request.
     */
    boolean isRequestUserStillValid(UserLogin user, HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    boolean hasPermissionToAccess(AuthTok tok, boolean loggedInAccessAllowed, RepositoryHandle handle) throws AuthenticationException;

    /**
     * Checks a password without making a token.
     */
    boolean isValidPassword(String username, String password);

    void logout(UserLogin user, HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    void close();
}
