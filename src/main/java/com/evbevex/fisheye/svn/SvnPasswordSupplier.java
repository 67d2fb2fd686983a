/*
 * Carries the username and password that SvnClientFactory applies to each client it makes.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * The credentials an SVN client signs in with.
 */
public class SvnPasswordSupplier {
    private final String username;
    private final String password;
    private final RepositoryStatus status;

    public SvnPasswordSupplier(String username, String password, RepositoryStatus status) {
        this.username = username;
        this.password = password;
        this.status = status;
    }

    /**
     * With a null username, SvnClientFactory sets no credentials, so the client connects
     * anonymously.
     */
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
