/*
 * Reports whether mail can be sent by delegating to the shared Mailer. It keeps no state of its
 * own.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.services.MailService;
import com.evbevex.fisheye.mail.Mailer;

/**
 * The SMTP server of config.xml, for plugins.
 */
public class DefaultMailService implements MailService {
    private final Mailer mailer;

    public DefaultMailService(Mailer mailer) {
        this.mailer = mailer;
    }

    public boolean isConfigured() {
        return mailer.isConfigured();
    }
}
