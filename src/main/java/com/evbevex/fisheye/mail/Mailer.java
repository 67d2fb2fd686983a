package com.evbevex.fisheye.mail;

import com.atlassian.fisheye.spi.data.MailMessageData;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SmtpType;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static com.evbevex.fisheye.logging.Logs.MAIL_LOG;

/**
 * Sends mail through the SMTP server of config.xml's {@code <smtp host=… port=… [username=… password=…] from=…
 * [use-from=…] [ssl=…] [timeout=…]>}. Without a host no mail goes out. A mail that can't be sent is logged to the
 * mail log with the server's error.
 */
public class Mailer {
    /**
     * volatile so that senders see a reload. Each method reads it once into a local, so one call
     * uses one set of settings.
     */
    private volatile SmtpType smtp;

    public Mailer(RootConfig rootConfig) {
        reload(rootConfig.getConfig().getSmtp());
    }

    /** Takes the SMTP settings (null: none). */
    public void reload(SmtpType smtp) {
        this.smtp = smtp;
    }

    public boolean isConfigured() {
        SmtpType current = smtp;
        return current != null && !Strings.isNullOrEmpty(current.getHost());
    }

    /** Whether mail always goes out from the configured address, never from the user it is about. */
    public boolean getUseFrom() {
        SmtpType current = smtp;
        return current != null && current.getUseFrom();
    }

    /** Sends the mail; whether the server took it. */
    public boolean sendMessage(MailMessageData data) {
        SmtpType current = smtp;
        if (!isConfigured()) {
            MAIL_LOG.warn("No SMTP server is configured: mail \"" + data.getSubject() + "\" to " + data.getRecipients() + " not sent");
            return false;
        }
        Properties props = new Properties();
        // ssl picks the smtps protocol, and every property name below carries that prefix, e.g.
        // mail.smtps.host.
        String protocol = current.getSsl() ? "smtps" : "smtp";
        props.put("mail.transport.protocol", protocol);
        props.put("mail." + protocol + ".host", current.getHost());
        props.put("mail." + protocol + ".port", String.valueOf(current.getPort()));
        // timeout is in seconds and JavaMail takes milliseconds, so 30 becomes 30000.
        props.put("mail." + protocol + ".connectiontimeout", String.valueOf(current.getTimeout() * 1000));
        props.put("mail." + protocol + ".timeout", String.valueOf(current.getTimeout() * 1000));
        // Logs in only when a username is set; the password is then passed to Transport.send.
        boolean auth = !Strings.isNullOrEmpty(current.getUsername());
        props.put("mail." + protocol + ".auth", String.valueOf(auth));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            // The configured address is used when use-from is on or when the data has no sender.
            // If the chosen address is empty, no From header is set.
            String from = getUseFrom() || Strings.isNullOrEmpty(data.getFrom()) ? current.getFrom() : data.getFrom();
            if (!Strings.isNullOrEmpty(from)) {
                // The "UTF-8" charset encodes a display name that is not ASCII.
                message.setFrom(new InternetAddress(from, data.getFromDisplayName(), "UTF-8"));
            }
            for (String recipient : data.getRecipients()) {
                // An invalid address throws a MessagingException, so the mail goes to no recipient
                // at all.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(data.getSubject(), "UTF-8");
            message.setContent(data.getBodyText(), data.getContentType());
            MAIL_LOG.debug("Sending \"" + data.getSubject() + "\" to " + data.getRecipients() + " through "
                    + current.getHost() + ":" + current.getPort());
            if (auth) {
                Transport.send(message, current.getUsername(), current.getPassword());
            } else {
                Transport.send(message);
            }
            return true;
        } catch (MessagingException | UnsupportedEncodingException e) {
            MAIL_LOG.error("Could not send \"" + data.getSubject() + "\" to " + data.getRecipients() + " through "
                    + current.getHost() + ":" + current.getPort() + ": " + e, e);
            return false;
        }
    }
}
