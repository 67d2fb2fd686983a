package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.AuthType;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Principal;

import java.io.Serializable;

/**
 * A logged-in user: who, vouched for by which authenticator, through which login cookie (or none).
 */
public class UserLogin implements Principal, Serializable {
    private final String username;
    private final AuthTok authTok;
    private final LoginCookie cookie;

    /**
     * Only the name is kept from the user record.
     */
    public UserLogin(FecruUser user, AuthTok authTok, LoginCookie cookie) {
        this.username = user.getUsername();
        this.authTok = authTok;
        this.cookie = cookie;
    }

    public String getUsername() {
        return username;
    }

    public String getUserName() {
        return username;
    }

    public String getName() {
        return username;
    }

    /** The user's display name (the user name when there is none). */
    public String getDisplayName() {
        // The display name is looked up on each call, so later changes to it show.
        return DefaultUserManager.getDisplayNameForUser(username);
    }

    public AuthTok getAuthTok() {
        return authTok;
    }

    public AuthType getAuthType() {
        // authTok must not be null here.
        return authTok.getAuthType();
    }

    /**
     * Null when the login came without a cookie.
     */
    public LoginCookie getCookie() {
        return cookie;
    }

    public String toString() {
        return username;
    }
}
