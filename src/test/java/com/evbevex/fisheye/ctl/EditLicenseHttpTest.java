/*
 * Starts the server with a config.xml holding an old licence key and one system admin, and drives
 * the admin licence form over HTTP. The test logs in with a session cookie and checks that the
 * form shows the stored key. It then posts an empty form, two invalid keys and a cruLicense key
 * alone, reading the error text of each answer. Finally config.xml must be unchanged byte for
 * byte.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The admin licence form of the started program: no key is accepted, and config.xml keeps its licence.
 */
public class EditLicenseHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void theLicenseFormRefusesEmptyFieldsAndEveryKey() throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket, then written into the
        // http bind of config.xml.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File inst = tmp.newFolder("inst");
        File configFile = new File(inst, "config.xml");
        Files.write(configFile.toPath(), ("<config version=\"1.0\"><license><fisheye>OLD-KEY</fisheye></license>"
                + "<web-server><http bind=\"127.0.0.1:" + port + "\"/></web-server>"
                + "<security><admins><system-admins><user>admin</user></system-admins></admins></security></config>").getBytes(StandardCharsets.UTF_8));
        // The original bytes are kept so the end of the test can show that no post rewrote the
        // file.
        byte[] config = Files.readAllBytes(configFile.toPath());
        System.setProperty(AppConfig.INST_PROP, inst.getPath());

        Run run = new Run();
        // A mock licence is set before start; the assertion below shows start leaves no licence,
        // since OLD-KEY is refused.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        run.start();
        assertNull("OLD-KEY is refused", AppConfig.getsConfig().getLicense());
        try {
            // The cookie manager is installed for the whole JVM, so the login's session cookie
            // goes with each later get and post.
            CookieHandler.setDefault(new CookieManager());
            UserLoginHttpTest.addUser("admin", "pw");
            // Logging in as admin, the user listed under system-admins, opens the admin pages to
            // this session.
            UserLoginHttpTest.post("http://127.0.0.1:" + port + "/login.do", "username", "admin", "password", "pw");
            String admin = "http://127.0.0.1:" + port + "/admin/";
            assertThat(get(admin + "editLicense-default.do"), containsString(">OLD-KEY</textarea>"));

            // Both fields empty must bring the at-least-one message.
            String empty = post(admin + "editLicense.do", "", "");
            assertThat(empty, containsString("You must enter at least one license."));

            // Two bad keys give one invalid message per field and not the empty-form message.
            String keys = post(admin + "editLicense.do", "AAABBB0ODAoPeNp9kF1LwzAUhu", "CRU-KEY");
            assertThat(keys, containsString("The FishEye license key you have entered is invalid."));
            assertThat(keys, containsString("The Crucible license key you have entered is invalid."));
            assertThat(keys, not(containsString("at least one")));

            // With feLicense empty only the cruLicense message appears, so an empty field is not
            // checked as a key.
            String crucibleOnly = post(admin + "editLicense.do", "", "CRU-KEY");
            assertThat(crucibleOnly, containsString("The Crucible license key you have entered is invalid."));
            assertThat(crucibleOnly, not(containsString("FishEye license key")));
            // None of the posts changed config.xml.
            assertArrayEquals(config, Files.readAllBytes(configFile.toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            run.stop();
        }
    }

    private static String get(String url) throws Exception {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    /**
     * Sends both fields URL-encoded as a form body; setDoOutput makes HttpURLConnection send a
     * POST, and the form errors come back in the page read from the input stream.
     */
    private static String post(String url, String feLicense, String cruLicense) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        String form = "feLicense=" + URLEncoder.encode(feLicense, "UTF-8") + "&cruLicense=" + URLEncoder.encode(cruLicense, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
