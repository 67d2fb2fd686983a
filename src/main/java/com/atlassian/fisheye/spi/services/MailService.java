package com.atlassian.fisheye.spi.services;

/**
 * The mail server of this instance.
 */
public interface MailService {
    /** Whether a mail server is set up, so that mail goes out. */
    boolean isConfigured();
}
