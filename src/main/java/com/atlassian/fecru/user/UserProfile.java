package com.atlassian.fecru.user;

/**
 * The preferences of a user.
 */
public class UserProfile {
    private Integer id;
    /**
     * Null until set; no default time zone is applied here.
     */
    private String timezone;
    private int emailFormat;
    private int watchMode;

    public Integer getId() {
        return id;
    }

    /** When watch mail goes out: 0 at each commit, else once a day. */
    public int getWatchMode() {
        return watchMode;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getEmailFormat() {
        return emailFormat;
    }
}
