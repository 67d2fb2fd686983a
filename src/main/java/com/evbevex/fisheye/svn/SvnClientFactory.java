/*
 * Builds a fresh svnkit-backed javahl client for one repository URL, signing it in with the
 * SvnPasswordSupplier's credentials when a username is set.
 */
package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.ISVNClient;
import org.tmatesoft.svn.core.javahl17.SVNClientImpl;

/**
 * Makes the javahl clients (svnkit's implementation) of one repository.
 */
public class SvnClientFactory {
    private final SvnPasswordSupplier passwordSupplier;
    private final String url;

    public SvnClientFactory(SvnPasswordSupplier passwordSupplier, String url) {
        this.passwordSupplier = passwordSupplier;
        this.url = url;
    }

    public ISVNClient createClient() {
        ISVNClient client = SVNClientImpl.newInstance();
        if (passwordSupplier.getUsername() != null) {
            client.username(passwordSupplier.getUsername());
            // A null password is sent as "", so a username alone still signs in; with no username,
            // no credentials are set at all.
            client.password(passwordSupplier.getPassword() == null ? "" : passwordSupplier.getPassword());
        }
        return client;
    }

    public String getUrl() {
        return url;
    }
}
