package com.atlassian.fecru.usersettings;

/**
 * A named setting of a user.
 */
public class UserSetting {
    /**
     * Null on a new instance; nothing in this class assigns it.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
