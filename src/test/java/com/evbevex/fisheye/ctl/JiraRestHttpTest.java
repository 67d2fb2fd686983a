/*
 * Drives the JIRA REST resource over real HTTP. A JiraServerStandIn already holding ABC-1 is
 * configured as server j1. The program is started through UserLoginHttpTest.start, and a review
 * with one general comment is created in-process through ReviewService under a pushed effective
 * principal. The test then posts issue-creation JSON anonymously and after a form login, reads the
 * review's issue summary and the new issue back, and checks the error answers. tearDown stops both
 * servers and clears the licence that the test sets on AppConfig.getsConfig().
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.jira.standin.JiraServerStandIn;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The ril plugin's JIRA REST resource of the started program creates an issue from a review comment in the
 * JIRA of an application link, keeps the comment's link to it and lists it in the review's summary.
 */
public class JiraRestHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    private final Run run = new Run();
    private JiraServerStandIn jira;

    /**
     * Stops the program before the JIRA server, then drops the licence so a later test in the same
     * JVM does not start out licensed.
     */
    @After
    public void tearDown() {
        run.stop();
        jira.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    /** The status and body of the answer to a GET, or to a POST of the JSON. */
    static String[] rest(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-null json turns the request into a POST, because HttpURLConnection sends POST once
        // output is enabled and written; null leaves a plain GET.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from getErrorStream(), which may be null when there
        // is no body, hence the empty string; so the anonymous create returns {"401", body or ""}.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[] {String.valueOf(connection.getResponseCode()),
                in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8)};
    }

    @Test
    public void createLinkAndSummary() throws Exception {
        // The URL below is built from getPort() rather than from the 0 passed here.
        jira = new JiraServerStandIn(0);
        // With ABC-1 already present, the issue created through REST is expected to be ABC-2.
        jira.addIssue("ABC-1", "parent", "Open", null, null, new Date());
        // The id j1 given here is the path segment used in issue/j1 below.
        String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<jira-server id=\"j1\" name=\"JIRA\" url=\"http://127.0.0.1:"
                + jira.getPort() + "\"/>");
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        UserManager users = SpringContext.getComponent("userManager");
        users.addUser("alice", "Alice", "alice@example.com", "pw", true);
        // Closes the Hibernate session between adding the user and loading it back; the same is
        // done after the review calls.
        HibernateUtil.closeSession();
        FecruUser alice = users.getLicensedUser("alice");
        EffectiveUserProviderImpl effective = SpringContext.getComponent("effectiveUserProvider");
        // Review creation and commenting run as this principal, and the pop afterwards removes it
        // again.
        effective.pushEffectivePrincipal(new UserLogin(alice, null, null), alice);
        ReviewService reviews = SpringContext.getComponent(ReviewService.class, "reviewService");
        PermId<ReviewData> review = reviews.createReview(new ReviewData("CR", "Fixes", "about", null, null)).getPermaId();
        // Drops the first four characters of the comment's perm id, leaving the part the request
        // body sends unquoted as commentId.
        String commentId = reviews.addGeneralComment(review, new GeneralCommentData("Broken", false)).getPermId().getId().substring(4);
        effective.popEffectivePrincipal();
        HibernateUtil.closeSession();

        String rest = base + "/rest/jira-rest/";
        // jsonData is itself a JSON document escaped into a string field, hence the triple
        // backslashes; SUMMARY is a marker swapped per request, so replace("SUMMARY", "") posts an
        // empty summary.
        String create = "{\"commentId\":" + commentId + ",\"reviewKey\":\"CR-1\",\"jsonData\":\"{\\\"fields\\\":{\\\"project\\\":"
                + "{\\\"key\\\":\\\"ABC\\\"},\\\"summary\\\":\\\"SUMMARY\\\",\\\"issuetype\\\":{\\\"id\\\":\\\"1\\\"}}}\"}";
        // The 401 here and the 200 after login show that rest() calls share the session set up by
        // UserLoginHttpTest.post.
        assertEquals("401", rest(rest + "issue/j1", create.replace("SUMMARY", "Fix it"))[0]); // anonymous
        assertEquals(302, UserLoginHttpTest.post(base + "/login.do", "username", "alice", "password", "pw"));
        String[] created = rest(rest + "issue/j1", create.replace("SUMMARY", "Fix it"));
        assertEquals("200", created[0]);
        assertEquals("ABC-2", new JSONObject(created[1]).getJSONObject("issue").getString("key"));
        assertEquals("Fix it", jira.getIssue("ABC-2").getJSONObject("fields").getString("summary"));

        // A null body makes this a GET of the summary for the review CR-1 that the comment belongs
        // to.
        String summary = rest(rest + "review/CR-1/jiraIssueSummary", null)[1];
        assertThat(summary, containsString("\"key\":\"ABC-2\""));
        assertThat(summary, containsString("/browse/ABC-2"));

        // An empty summary is refused, and the body carries JIRA's validation message.
        assertThat(rest(rest + "issue/j1", create.replace("SUMMARY", ""))[1],
                containsString("You must specify a summary of the issue."));
        // nolink is not a configured server id, so the request gets 404 before the untouched
        // SUMMARY marker matters.
        assertEquals("404", rest(rest + "issue/nolink", create)[0]);
        assertThat(rest(rest + "issue/j1/ABC-2", null)[1], containsString("\"summary\":\"Fix it\""));
    }
}
