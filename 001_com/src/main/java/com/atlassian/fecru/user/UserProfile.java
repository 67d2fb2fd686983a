package com.atlassian.fecru.user;

/**
 * The preferences of a user.
 */
public class UserProfile {
    private Integer id;
    private String timezone;
    private int emailFormat;

    public Integer getId() {
        return id;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getEmailFormat() {
        return emailFormat;
    }
}
