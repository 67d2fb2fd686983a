// Stand-in for the embedded Crowd library (the maker's sign-in service): a group that can't be added.
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}
