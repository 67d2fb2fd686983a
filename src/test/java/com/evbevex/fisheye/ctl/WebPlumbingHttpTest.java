/*
 * Starts the program with boss as system administrator and loads /navigation.do three times:
 * anonymously, as alice and as boss. Only boss's menu may contain the Licenses link. It then
 * fetches the server info service bean on the test thread, where no login applies. The bean must
 * report the release number, and refuse the instance folder with NotPermittedException. Users come
 * from UserLoginHttpTest.addUser, and logins go through its post helper on the shared cookie jar.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.config.SpringContext;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.ctl.UserLoginHttpTest.addUser;
import static com.evbevex.fisheye.ctl.UserLoginHttpTest.post;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * The admin menu of the started program shows system.admin web items only to system administrators; the
 * server info service tells the version and keeps the folders from anonymous callers.
 */
public class WebPlumbingHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void onlyAdminsSeeSystemAdminItems() throws Exception {
        Run run = new Run();
        String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"),
                "<security><admins><system-admins><user>boss</user></system-admins></admins></security>");
        try {
            addUser("alice", "pw");
            addUser("boss", "pw");
            // The exact anchor markup the menu carries for the system.admin licence item.
            String licenses = "<a href=\"/admin/editLicense-default.do\">Licenses</a>";
            // Before any login, the menu request is anonymous.
            assertThat(get(base + "/navigation.do"), not(containsString(licenses)));
            assertEquals(302, post(base + "/login.do", "username", "alice", "password", "pw"));
            // alice is logged in but is not a system admin.
            assertThat(get(base + "/navigation.do"), not(containsString(licenses)));
            // Logging out first means boss's session does not carry alice's login.
            assertEquals(302, post(base + "/logout.do"));
            assertEquals(302, post(base + "/login.do", "username", "boss", "password", "pw"));
            assertThat(get(base + "/navigation.do"), containsString(licenses));

            // The Spring bean is looked up by its registered name.
            ServerInfoService serverInfo = SpringContext.getComponent("ServerInfoService");
            assertEquals("4.5.3", serverInfo.getProductVersionInfo().getReleaseNumber());
            try {
                // This call runs on the test thread, not in an HTTP session, so it is anonymous
                // even though boss is logged in over HTTP.
                serverInfo.getInstanceDir();
                fail("anonymous caller got the instance folder");
            } catch (NotPermittedException expected) {
                assertThat(expected.getMessage(), containsString("You must be logged in"));
            }
        } finally {
            run.stop();
            HibernateUtil.closeSession();
        }
    }

    private static String get(String url) throws Exception {
        // Follows redirects and reads the body as UTF-8; an error status throws IOException.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }
}
