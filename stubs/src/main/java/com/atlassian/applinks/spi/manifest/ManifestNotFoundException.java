// Stand-in for the maker's application links library: the remote application did not say what it is.
package com.atlassian.applinks.spi.manifest;

public class ManifestNotFoundException extends Exception {
    public ManifestNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
