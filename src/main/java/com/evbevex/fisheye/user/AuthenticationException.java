package com.evbevex.fisheye.user;

/**
 * The authenticator could not be asked.
 */
public class AuthenticationException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
