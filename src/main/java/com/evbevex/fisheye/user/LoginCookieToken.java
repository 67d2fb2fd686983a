package com.evbevex.fisheye.user;

/**
 * The value of a "remember me" cookie: the user name and the login id that the database keeps for it.
 */
public class LoginCookieToken {
    private final String username;
    private final String loginId;

    public LoginCookieToken(String username, String loginId) {
        this.username = username;
        this.loginId = loginId;
    }

    /** The token of a cookie value, or null when it isn't one. */
    public static LoginCookieToken decode(String value) {
        // lastIndexOf lets the user name contain colons; the login id cannot. "a:b:c" gives user
        // "a:b", id "c". No colon, or an empty user name, gives null.
        int colon = value == null ? -1 : value.lastIndexOf(':');
        return colon <= 0 ? null : new LoginCookieToken(value.substring(0, colon), value.substring(colon + 1));
    }

    /**
     * decode reads this back unchanged only while the login id holds no colon.
     */
    public String encode() {
        return username + ":" + loginId;
    }

    public String getUsername() {
        return username;
    }

    public String getLoginId() {
        return loginId;
    }
}
