package com.atlassian.fecru.user;

/**
 * A remember-me login of a user, found again by its login id.
 */
public class LoginCookie {
    private Integer id;
    private FecruUser user;
    private String loginId;

    public Integer getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }
}
