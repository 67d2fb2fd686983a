// Stand-in for the maker's application links library: the exception a linked application answers with when the
// user must first authorise the link.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(String message) {
        super(message);
    }
}
