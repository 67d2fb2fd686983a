package com.evbevex.fisheye.config;

/**
 * config.xml, or a part of it, is missing or invalid.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace is not lost.
     */
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
