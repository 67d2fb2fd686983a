package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.user.action.view.PersonDO;

/**
 * A user of the people list.
 */
public class UserData extends PersonDO {
    public UserData(FecruUser user) {
        // This is built from the user's name and display name, with the user itself passed along.
        super(user.getUsername(), user.getDisplayName(), user);
    }
}
