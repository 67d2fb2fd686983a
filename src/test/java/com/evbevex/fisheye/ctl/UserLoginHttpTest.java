/*
 * Starts the program with boss as a system administrator and drives one user through login,
 * lockout, rename, remember-me and delete over HTTP. It also shows that only the admin reaches the
 * licence page. Its static helpers start, licensedRun, addUser and post are used by the other HTTP
 * tests in this package. start installs a fresh default CookieManager, so every HttpURLConnection
 * made afterwards in the JVM shares one cookie jar and therefore one server session. Before
 * reading a user, the test closes the Hibernate session, so the next lookup goes through a new
 * session.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.user.UserManager;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

/**
 * Users of the started program log in through /login.do; a wrong password is counted; users are renamed and
 * deleted; the admin pages let only system administrators in.
 */
public class UserLoginHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    /** Starts the program on a free port with the given elements after web-server; its base URL. */
    public static String start(Run run, File inst, String config) throws Exception {
        int port;
        // Binding port 0 gets a free ephemeral port from the OS; the socket is closed at once so
        // the program can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The caller's elements are appended inside config after web-server, e.g. a security
        // element yields <config
        // version="1.0"><web-server>…</web-server><security>…</security></config>.
        Files.write(new File(inst, "config.xml").toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:"
                + port + "\"/></web-server>" + config + "</config>").getBytes(StandardCharsets.UTF_8));
        // Points the program at the instance folder holding this config.xml; the
        // RestoreSystemProperties rule undoes it after each test.
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        // A new cookie manager per start means cookies from an earlier run in the JVM are not sent
        // to this one.
        CookieHandler.setDefault(new CookieManager());
        run.start();
        return "http://127.0.0.1:" + port;
    }

    /** A start that keeps the licence object the test set, where the program loads config.xml's keys. */
    static Run licensedRun() {
        return new Run() {
            @Override
            void loadLicense() {
            }
        };
    }

    /** Adds a licensed user behind a licence the test makes. */
    public static void addUser(String name, String password) throws LicensePolicyException {
        // The current licence is saved so it can be put back afterwards, whatever it was,
        // including null.
        LicenseInfo before = AppConfig.getsConfig().getLicense();
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        try {
            // The e-mail's local part is the trimmed name with its case kept, so " Alice " gets an
            // address beginning Alice@.
            userManager().addUser(name, name, name.trim() + "@example.com", password, true);
        } finally {
            // Restoring in finally keeps the swapped-in licence from outliving the call even when
            // addUser throws.
            AppConfig.getsConfig().setLicense(before);
            HibernateUtil.closeSession();
        }
    }

    /** Posts a form; the answer's status. */
    public static int post(String url, String... nameValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this, a successful login's 302 would be followed and reported as the target
        // page's status.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        // Arguments come in name/value pairs, e.g. ("username","alice","password","wrong") gives
        // username=alice&password=wrong; only values are URL-encoded, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode returns 4xx statuses instead of throwing, so callers can assert 401 or
        // 403.
        return connection.getResponseCode();
    }

    private static UserManager userManager() {
        return SpringContext.getComponent("userManager");
    }

    private static long failures(String name) {
        // Closing first makes the count come from a new session, not from a user object the thread
        // loaded earlier.
        HibernateUtil.closeSession();
        return userManager().getUser(name).getFailedLoginAttempts();
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A plain GET that reports the status itself, so 302 means redirected rather than the
        // redirected page's status.
        connection.setInstanceFollowRedirects(false);
        return connection.getResponseCode();
    }

    @Test
    public void addedUserLogsInIsRenamedAndDeleted() throws Exception {
        Run run = new Run();
        String base = start(run, tmp.newFolder("inst"), "<security><admins><system-admins><user>boss</user>"
                + "</system-admins></admins></security>");
        try {
            try {
                // The plain Run used here leaves no licence that permits adding, so a direct
                // addUser must throw LicensePolicyException.
                userManager().addUser("alice", "Alice", "alice@example.com", "secret", true);
                fail("added without a licence");
            } catch (LicensePolicyException expected) {
            }
            // Padded, capitalised name; it is found below as "alice", so names are trimmed and
            // lower-cased while the e-mail keeps the case.
            addUser(" Alice ", "secret");
            FecruUser alice = userManager().getLicensedUser("alice");
            assertEquals("Alice@example.com", alice.getEmail());

            assertEquals(401, post(base + "/login.do", "username", "alice", "password", "wrong"));
            assertEquals(1, failures("alice"));
            // Three more wrong passwords raise the count from 1 to 4.
            for (int i = 0; i < 3; i++) {
                post(base + "/login.do", "username", "alice", "password", "wrong");
            }
            assertEquals(401, post(base + "/login.do", "username", "alice", "password", "secret")); // 4 > 3 failures
            // The page for the same post states the lockout reason in its error paragraph.
            assertThat(JiraServerSetupHttpTest.page(base + "/login.do", "username", "alice", "password", "secret"),
                    containsString("<p class=\"error\">Login failed for alice: too many failed logins"));
            userManager().resetFailedLoginAttempts("alice");
            // After the reset, an upper-case user name is accepted; 302 is the redirect of a
            // successful login.
            assertEquals(302, post(base + "/login.do", "username", "ALICE", "password", "secret"));
            // alice is not among the system-admins, so the licence page is forbidden.
            assertEquals(403, status(base + "/admin/editLicense-default.do"));
            assertEquals(302, post(base + "/logout.do"));

            // " Carol" is trimmed and lower-cased to carol and keeps alice's id; the old name no
            // longer logs in.
            userManager().renameUser("alice", " Carol");
            HibernateUtil.closeSession();
            assertNull(userManager().getUser("alice"));
            assertEquals(alice.getId(), userManager().getLicensedUser("carol").getId());
            assertEquals(401, post(base + "/login.do", "username", "alice", "password", "secret"));
            assertEquals(302, post(base + "/login.do", "username", "carol", "password", "secret", "rememberMe", "true"));
            CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
            // get() throws NoSuchElementException if the login set no remember cookie, failing the
            // test there.
            HttpCookie remember = cookies.getCookies().stream().filter(c -> c != null && c.getName().equals("remember"))
                    .findFirst().get();
            // Removing all cookies drops the session cookie; only remember is put back for the
            // base URI, so a 200 must come from that cookie.
            cookies.removeAll();
            cookies.add(new URI(base), remember);
            assertEquals(200, status(base + "/users")); // logged in again by the remember cookie

            userManager().deleteUser("carol", true);
            HibernateUtil.closeSession();
            // Deleting carol also logs out the server session that the remember cookie had
            // restored.
            assertNull(userManager().getLicensedUser("carol"));
            assertEquals(302, status(base + "/users")); // the session's login is gone: anonymous
            assertEquals(401, post(base + "/login.do", "username", "carol", "password", "secret"));
            addUser("carol", "newpw");
            assertEquals(302, post(base + "/login.do", "username", "carol", "password", "newpw"));
            // The re-added carol has the id alice was created with.
            assertEquals(alice.getId(), userManager().getLicensedUser("carol").getId());

            addUser("boss", "pw");
            // boss is named in system-admins, so after this login the licence page opens with 200.
            assertEquals(302, post(base + "/login.do", "username", "boss", "password", "pw"));
            assertEquals(200, status(base + "/admin/editLicense-default.do"));
        } finally {
            // Stopping in finally keeps a failed test from leaving the server bound to its port.
            run.stop();
            HibernateUtil.closeSession();
        }
    }
}
