package com.evbevex.fisheye.user;

import com.evbevex.crucible.model.Principal;

/**
 * A logged-in user.
 */
public class UserLogin implements Principal {
    private final String name;

    public UserLogin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getUserName() {
        return name;
    }
}
