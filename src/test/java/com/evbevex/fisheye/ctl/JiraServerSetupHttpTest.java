/*
 * Exercises linking the program to a JIRA server and the admin page that edits that link, against
 * a started program. JiraSetupService.linkFishEyeToJIRA is called in-process, first with a wrong
 * password and then the right one. The test then checks the application the JIRA side records, the
 * saved server entry and the system-admin groups. The admin form updateJiraServer.do then tests
 * the connection and saves sub-task settings. A new Run is started on the same instance folder to
 * show that the link and settings were persisted. Finally the JIRA server is stopped so that the
 * connection test fails.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.setup.JiraSetupException;
import com.atlassian.fisheye.jira.setup.JiraSetupService;
import com.atlassian.jira.standin.JiraServerStandIn;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

/**
 * The started program links a JIRA server, tests the connection from the admin page ("Test Successful" with
 * JIRA's sub-task types), saves the server's sub-task settings, and has the link and settings after a restart.
 */
public class JiraServerSetupHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    /**
     * Not final because the restart replaces it with a new Run, and tearDown must stop whichever
     * one is current.
     */
    private Run run = new Run();
    private final JiraServerStandIn jira;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own JIRA server,
     * created here so tearDown can always stop it.
     */
    public JiraServerSetupHttpTest() throws Exception {
        jira = new JiraServerStandIn(0);
    }

    @After
    public void tearDown() {
        run.stop();
        jira.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    /** GETs the URL, or POSTs the form when given; the answer's body (error bodies too). */
    static String page(String url, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form.length > 0) {
            connection.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            // form holds name/value pairs, and only the values are URL-encoded; ("id", "7",
            // "testConnection", "Test Connection") becomes id=7&testConnection=Test+Connection. An
            // odd count indexes past the end.
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error statuses are read from the error stream, so a 4xx or 5xx page can still be matched
        // by its text.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    /** Starts the program on inst, logged in as the administrator boss, behind a Crucible licence. */
    private String startAsAdmin(File inst, boolean first) throws Exception {
        String base;
        // The first start writes a config naming boss as system admin and creates that user. A
        // restart reuses what the instance folder already holds and reads the base URL from the
        // site URL in AppConfig.
        if (first) {
            base = UserLoginHttpTest.start(run, inst, "<security><admins><system-admins><user>boss</user>"
                    + "</system-admins></admins></security>");
            UserLoginHttpTest.addUser("boss", "pw");
        } else {
            run.start();
            base = AppConfig.getsConfig().getSiteURL();
        }
        // Expects a 302 redirect from login.do; the admin pages fetched later through page()
        // depend on this login.
        assertEquals(302, UserLoginHttpTest.post(base + "/login.do", "username", "boss", "password", "pw"));
        // Set on both paths, after the login, since tearDown and each new Run leave the program
        // without one.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        return base;
    }

    @Test
    public void linkTestAndRestart() throws Exception {
        File inst = tmp.newFolder("inst");
        String base = startAsAdmin(inst, true);
        JiraSetupService setup = SpringContext.getComponent("jiraSetupService");
        URI jiraUrl = URI.create("http://127.0.0.1:" + jira.getPort());
        List<String> users = Collections.singletonList("jira-users");
        List<String> admins = Collections.singletonList("jira-administrators");
        // A wrong password must raise JiraSetupException with JIRA's message; reaching fail()
        // means the link went through.
        try {
            setup.linkFishEyeToJIRA(jiraUrl, URI.create(base), "admin", "wrong", users, admins);
            fail("linked with a wrong password");
        } catch (JiraSetupException e) {
            assertThat(e.getMessage(), containsString("The password was incorrect"));
        }
        // jira-users is passed as the user groups and jira-administrators as the admin groups; the
        // latter is expected to become the only system-admin group in the config.
        setup.linkFishEyeToJIRA(jiraUrl, URI.create(base), "admin", "admin", users, admins);
        // The JIRA side now lists an application whose name contains the program's host.
        assertThat(jira.getApplications().get(0).getString("name"), containsString("127.0.0.1"));
        // The first configured server's id addresses it in every admin form request below.
        String id = AppConfig.getsConfig().getConfig().getJiraServerArray(0).getId();
        assertEquals("127.0.0.1 JIRA", AppConfig.getsConfig().getConfig().getJiraServerArray(0).getName());
        assertEquals(Arrays.asList("jira-administrators"),
                Arrays.asList(AppConfig.getsConfig().getConfig().getSecurity().getAdmins().getSystemAdmins().getGroupArray()));

        // The testConnection field selects the connection test; the answer lists JIRA's sub-task
        // types and resolutions as option elements.
        String tested = page(base + "/admin/updateJiraServer.do", "id", id, "testConnection", "Test Connection");
        assertThat(tested, containsString("Test Successful"));
        assertThat(tested, containsString("<option value=\"6\">Review Defect</option><option value=\"5\">Sub-task</option>"));
        assertThat(tested, containsString("<option value=\"1\">Fixed</option>"));
        // Saves the settings, with subtaskId 6 being the Review Defect type offered in the list
        // just checked.
        page(base + "/admin/updateJiraServer.do", "id", id, "allowUnassigned", "true", "subtaskId", "6",
                "subtaskResolutionActionId", "5", "subtaskResolutionId", "1");

        // Stopping and starting a fresh Run on the same inst folder shows that the link and
        // settings come back from disk.
        run.stop();
        run = new Run();
        base = startAsAdmin(inst, false);
        String shown = page(base + "/admin/updateJiraServer-default.do?id=" + id);
        assertThat(shown, containsString("JIRA server 127.0.0.1 JIRA"));
        assertThat(shown, containsString("name=\"allowUnassigned\" value=\"true\" checked"));
        assertThat(shown, containsString("name=\"subtaskId\" value=\"6\""));
        JiraServer server = SpringContext.<JiraServerService>getComponent("jiraServerService").getJiraServers().get(0);
        // The saved resolution id 1 comes back from the service as a Long.
        assertEquals(Long.valueOf(1), server.getSubtaskConfiguration().getSubtaskResolutionId());

        // With JIRA gone, the same test post renders a communication error on the page instead of
        // failing the request.
        jira.stop();
        assertThat(page(base + "/admin/updateJiraServer.do", "id", id, "testConnection", "Test Connection"),
                containsString("Communication error while talking to JIRA"));
    }
}
