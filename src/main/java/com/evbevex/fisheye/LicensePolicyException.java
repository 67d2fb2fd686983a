package com.evbevex.fisheye;

/**
 * An action the licence does not allow.
 */
public class LicensePolicyException extends Exception {
    public LicensePolicyException(String message) {
        super(message);
    }
}
