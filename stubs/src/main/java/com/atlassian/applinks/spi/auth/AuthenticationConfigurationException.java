// Stand-in for the maker's application links library: the authentication of a link could not be set up.
package com.atlassian.applinks.spi.auth;

public class AuthenticationConfigurationException extends Exception {
    public AuthenticationConfigurationException(String message) {
        super(message);
    }
}
