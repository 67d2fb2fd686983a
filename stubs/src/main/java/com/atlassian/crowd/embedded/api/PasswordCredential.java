// Stand-in for the embedded Crowd library (the maker's sign-in service): a password, plain or as the directory stores it; NONE for a user who can't log in with one.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {
    public static final PasswordCredential NONE = new PasswordCredential(null, true);

    private final String credential;
    private final boolean encryptedCredential;

    public PasswordCredential(String credential, boolean encryptedCredential) {
        this.credential = credential;
        this.encryptedCredential = encryptedCredential;
    }

    public String getCredential() {
        return credential;
    }

    public boolean isEncryptedCredential() {
        return encryptedCredential;
    }
}
