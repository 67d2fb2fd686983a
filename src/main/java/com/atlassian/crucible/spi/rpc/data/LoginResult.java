package com.atlassian.crucible.spi.rpc.data;

/**
 * The answer to a remote login: the user's auth token, or the error that refused the login.
 */
public class LoginResult {
    public final String token;
    public final String error;

    /**
     * Neither field is checked, so either may be null.
     */
    public LoginResult(String token, String error) {
        this.token = token;
        this.error = error;
    }
}
