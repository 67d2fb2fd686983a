package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.FecruUser;

import javax.servlet.http.HttpServletRequest;

/**
 * A login kept for a user: type 1 a "remember me" cookie, type 2 a pre-cooked URL (a login for one URL, or the
 * URLs under it).
 */
public class LoginCookie {
    private Integer id;
    private FecruUser user;
    private String loginId;
    private int type;
    private String url;
    private boolean recursive;
    private long created;

    LoginCookie() {
    }

    private LoginCookie(FecruUser user, String loginId, int type, String url, boolean recursive) {
        this.user = user;
        this.loginId = loginId;
        this.type = type;
        this.url = url;
        this.recursive = recursive;
        created = System.currentTimeMillis();
    }

    public static LoginCookie createRememberMeCookie(FecruUser user, String loginId) {
        return new LoginCookie(user, loginId, 1, null, false);
    }

    public static LoginCookie createPreCookedUrlCookie(FecruUser user, String loginId, String url, boolean recursive) {
        return new LoginCookie(user, loginId, 2, url, recursive);
    }

    public Integer getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }

    public String getLoginId() {
        return loginId;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public LoginCookieToken getLoginCookieToken() {
        return new LoginCookieToken(user.getUsername(), loginId);
    }

    /** Whether the given token is this login's, and a pre-cooked URL login is used on its URL. */
    public boolean matches(LoginCookieToken token, HttpServletRequest req) {
        // Both the login id and the username must match the token.
        if (!loginId.equals(token.getLoginId()) || !user.getUsername().equals(token.getUsername())) {
            return false;
        }
        // Remember-me logins (type 1) match on the token alone, whatever the request URI.
        if (type != 2) {
            return true;
        }
        String uri = req.getRequestURI();
        // A recursive login covers its URL and the paths below it, matched on a slash boundary:
        // url "/repo" allows "/repo" and "/repo/x" but not "/repository". A url already ending in
        // "/" gets no second slash.
        return uri.equals(url) || recursive && uri.startsWith(url.endsWith("/") ? url : url + "/");
    }
}
