/*
 * An immutable record of who an authenticator vouched for: its auth type, user name, display name
 * and email. It is Serializable because UserLogin, itself Serializable, keeps one as a field.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.AuthType;

import java.io.Serializable;

/**
 * What an authenticator tells of a user it vouched for.
 */
public class AuthTok implements Serializable {
    private final AuthType authType;
    private final String username;
    private final String displayName;
    private final String email;

    public AuthTok(AuthType authType, String username, String displayName, String email) {
        this.authType = authType;
        this.username = username;
        this.displayName = displayName;
        this.email = email;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
