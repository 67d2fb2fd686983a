// Stand-in for the embedded Crowd library (the maker's sign-in service): a failure of the user directory.
package com.atlassian.crowd.exception;

public class InvalidUserException extends Exception {
    public InvalidUserException(String message) {
        super(message);
    }
}
