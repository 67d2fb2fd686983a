/*
 * Boots an instance whose config names a system admin and points SMTP at a local server, logs in
 * as that admin and posts the test-mail form twice. The first post must report success and deliver
 * one message with the expected subject and sender. The running config's SMTP port is then
 * switched to a port where nothing listens, and the second post must show the refusal while no new
 * message arrives.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * An admin sends the test email through config.xml's SMTP server; an unreachable server's error is shown.
 */
public class SendTestEmailHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void theTestEmailArrivesAndAnUnreachableHostShowsItsError() throws Exception {
        int smtpPort;
        int closedPort;
        // Both ports are taken at once so they differ; only the first gets a server, and the
        // second stays closed to act as the unreachable host.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            smtpPort = a.getLocalPort();
            closedPort = b.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Run run = new Run();
        try {
            String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<security><admins><system-admins>"
                    + "<user>admin</user></system-admins></admins></security><smtp host=\"127.0.0.1\" port=\"" + smtpPort
                    + "\" from=\"fisheye@example.com\"/>");
            UserLoginHttpTest.addUser("admin", "pw");
            UserLoginHttpTest.post(base + "/login.do", "username", "admin", "password", "pw");
            assertThat(send(base), containsString("Test mail sent successfully."));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("Test email from FishEye 4.5.3", mail.getSubject());
            assertEquals("fisheye@example.com", mail.getFrom()[0].toString());

            // Changes the in-memory config object, so the next send goes to the closed port.
            AppConfig.getsConfig().getConfig().getSmtp().setPort(closedPort);
            assertThat(send(base), containsString("Connection refused"));
            // Still one message: the failed send delivered nothing.
            assertEquals(1, greenMail.getReceivedMessages().length);
        } finally {
            run.stop();
            greenMail.stop();
        }
    }

    private static String send(String base) throws Exception {
        // setDoOutput makes the connection send a POST whose body is the url-encoded recipient,
        // with @ written as %40.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/admin/sendTestEmail.do").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("to=someone%40example.com".getBytes(StandardCharsets.UTF_8));
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
