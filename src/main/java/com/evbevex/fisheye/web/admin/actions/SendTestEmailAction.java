/*
 * Sends one test email with the current SMTP settings and captures the mail log written while
 * sending, so the page can show it. doDefault prefills the recipient from the logged-in user.
 * execute first checks the recipient, then raises the shared mail logger to DEBUG and attaches a
 * buffer appender tied to a per-call NDC tag, then sends. It then restores the logger and copies
 * the buffer into maillog.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.StringWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;

/**
 * Sends a Test email by connecting to the SMTP host immediately.
 */
public class SendTestEmailAction extends ActionSupport implements ServletRequestAware {

    @Resource
    private UserManager userManager;
    @Resource
    private Mailer mailer;

    private String to;
    private String subject = "Test email from FishEye 4.5.3";
    private String message = "This is a test email from FishEye 4.5.3";
    private String from;
    /**
     * Filled in the finally block, so it holds the captured log even when sending throws.
     */
    private String maillog;
    private HttpServletRequest request;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMaillog() {
        return maillog;
    }

    @Override
    public String execute() throws Exception {
        // A blank or whitespace-only recipient returns here, before any logger or mailer state is
        // changed.
        if (nullOrEmpty(to)) {
            addFieldError("to", "Please enter a recipient address for the test email");
            return "input";
        } else {
            StringWriter logBuffer = new StringWriter();
            String ndc = "test-email-" + System.currentTimeMillis();

            Appender appender = Logs.makeTestAppender(logBuffer, ndc, null);

            // Saved so the finally block can return the shared mail logger to its earlier level
            // after forcing DEBUG.
            Level currentLevel = Logs.MAIL_LOG.getLevel();
            try {
                NDC.push(ndc);
                Logs.MAIL_LOG.setLevel(Level.DEBUG);
                Logs.MAIL_LOG.addAppender(appender);

                // make sure the mailer is picking up the latest settings
                mailer.reload(AppConfig.getsConfig().getConfig().getSmtp());

                MailMessageData msg = new MailMessageData();
                msg.setFrom(from);
                msg.addRecipient(to);
                msg.setSubject(subject);
                msg.setBodyText("text/plain; charset=UTF-8", message);

                // A false result logs no success line but the method still returns success, so the
                // captured log is the only sign of what happened.
                boolean messageSent = mailer.sendMessage(msg);
                if (messageSent) {
                    Logs.MAIL_LOG.info("Test mail sent successfully.");
                }
            }
            catch (Exception e) {
                // The appender is still attached in this catch, so the error and its stack trace
                // end up in maillog.
                Logs.MAIL_LOG.error("Problem sending mail - " + e.getClass(), e);
                return "error";
            } finally {
                // Undoes the setup on every path, so other threads are not left with the extra
                // appender or DEBUG level. The NDC pop matches the push above.
                Logs.MAIL_LOG.removeAppender(appender);
                Logs.MAIL_LOG.setLevel(currentLevel);
                NDC.pop();
                maillog = logBuffer.toString();
            }


            return "success";
        }
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        // prefill field with the current user's email address.
        UserLogin user = userManager.getCurrentUser(request);
        // With no logged-in user, the recipient field stays empty.
        if (user != null) {
            to = userManager.getUser(user.getUsername()).getEmail();
        }
        return "success";
    }

    private static boolean nullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        request = httpServletRequest;
    }
}
