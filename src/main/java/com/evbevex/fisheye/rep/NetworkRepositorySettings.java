/*
 * Holds a username and password, set once in the constructor and only read afterwards; either may
 * be null, because nothing checks them.
 */
package com.evbevex.fisheye.rep;

/**
 * The credentials a repository is read with.
 */
public class NetworkRepositorySettings {
    private final String username;
    private final String password;

    public NetworkRepositorySettings(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
