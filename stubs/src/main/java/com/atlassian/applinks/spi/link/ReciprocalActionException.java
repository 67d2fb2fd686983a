// Stand-in for the maker's application links library: the remote application refused the link back.
package com.atlassian.applinks.spi.link;

public class ReciprocalActionException extends Exception {
    public ReciprocalActionException(String message) {
        super(message);
    }
}
