/*
 * Runs the server with a jira-server entry pointing at a local JiraServerStandIn that holds issue
 * ABC-1. The test creates user alice and, acting as her through the effective user provider, a
 * review CR-1 with one general comment, then logs her in over HTTP. It posts to
 * linkReviewToJira.do with a known and an unknown key and checks that only the known link is kept.
 * Then it posts to linkCommentIssue.do to make sub-task ABC-2 of ABC-1. It checks that issue's
 * fields, the key stored on the comment, the answer to a second post and the error for a missing
 * comment.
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
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * A participant of a review links it to a JIRA issue from the review page (an unknown key answers
 * the remote error), and makes a sub-task of that issue from a comment, which keeps the sub-task's key.
 */
public class JiraLinkHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    private final Run run = new Run();
    /**
     * Started on port 0; getPort gives the port it bound, which goes into the jira-server url.
     */
    private JiraServerStandIn jira;

    @After
    public void tearDown() {
        run.stop();
        jira.stop();
        // The licence sits on the shared configuration, so it is reset for later tests.
        AppConfig.getsConfig().setLicense(null);
    }

    @Test
    public void linkReviewAndMakeSubtaskFromComment() throws Exception {
        jira = new JiraServerStandIn(0);
        jira.addIssue("ABC-1", "parent", "Open", null, null, new Date());
        String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<jira-server id=\"j1\" name=\"JIRA\" url=\"http://127.0.0.1:"
                + jira.getPort() + "\"/>");
        // Two mock licences are set after the start and before any review is made.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        UserManager users = SpringContext.getComponent("userManager");
        users.addUser("alice", "Alice", "alice@example.com", "pw", true);
        // The thread's session is closed between setup steps so later lookups start from a fresh
        // session.
        HibernateUtil.closeSession();
        FecruUser alice = users.getLicensedUser("alice");
        EffectiveUserProviderImpl effective = SpringContext.getComponent("effectiveUserProvider");
        // pushEffectivePrincipal makes the following service calls act as alice, until the
        // matching popEffectivePrincipal.
        effective.pushEffectivePrincipal(new UserLogin(alice, null, null), alice);
        ReviewService reviews = SpringContext.getComponent(ReviewService.class, "reviewService");
        PermId<ReviewData> review = reviews.createReview(new ReviewData("CR", "Fixes", "about", null, null)).getPermaId();
        // The perm id has four characters before the number; cutting them gives the numeric id
        // that the form and commentManager use.
        String commentId = reviews.addGeneralComment(review, new GeneralCommentData("Broken", false)).getPermId().getId().substring(4);
        effective.popEffectivePrincipal();
        HibernateUtil.closeSession();
        // A 302 redirect marks a successful login.
        assertEquals(302, UserLoginHttpTest.post(base + "/login.do", "username", "alice", "password", "pw"));

        String link = base + "/json/linkReviewToJira.do";
        // With autoLink true a found key links the review, so worked and linked are both true.
        JSONObject linked = new JSONObject(JiraServerSetupHttpTest.page(link, "permaId", "CR-1", "jiraIssueKey", "ABC-1", "autoLink", "true"));
        assertTrue(linked.getBoolean("worked") && linked.getBoolean("linked"));
        assertThat(linked.getString("jiraIssueUrl"), containsString("/browse/ABC-1"));
        // An unknown key leaves worked and found false, the error names the key, and the review
        // keeps ABC-1.
        JSONObject unknown = new JSONObject(JiraServerSetupHttpTest.page(link, "permaId", "CR-1", "jiraIssueKey", "XYZ-9", "autoLink", "true"));
        assertFalse(unknown.getBoolean("worked") || unknown.getBoolean("found"));
        assertEquals("Issue XYZ-9 was not found in JIRA.", unknown.getString("errorMsg"));
        assertEquals("ABC-1", reviews.getReview(review).getJiraIssueKey());

        String subtask = base + "/json/linkCommentIssue.do";
        JSONObject created = new JSONObject(JiraServerSetupHttpTest.page(subtask, "permaId", "CR-1", "commentId", commentId, "summary", "Fix it"));
        // The issue server gives the new sub-task the next number in project ABC, ABC-2.
        assertEquals("ABC-2", created.getString("key"));
        // The sub-task's fields are read back from the issue server itself, not from the JSON
        // answer.
        JSONObject fields = jira.getIssue("ABC-2").getJSONObject("fields");
        assertEquals("ABC-1", fields.getJSONObject("parent").getString("key"));
        assertEquals("5", fields.getJSONObject("issuetype").getString("id"));
        // The description points to the comment anchor, #c followed by the comment id, and quotes
        // the comment text after a blank line.
        assertThat(fields.getString("description"), containsString("/cru/CR-1#c" + commentId + " :\n\nBroken"));
        assertThat(fields.getString("description"), containsString("Created by Alice from Crucible comment"));
        HibernateUtil.closeSession();
        // Read through a fresh session, the stored comment holds the sub-task key.
        assertEquals("ABC-2", SpringContext.<CommentManager>getComponent("commentManager").getById(Integer.valueOf(commentId)).getJiraIssueKey());
        // A second post for the same comment returns the stored key ABC-2 with its status, Open,
        // not a new key.
        JSONObject shown = new JSONObject(JiraServerSetupHttpTest.page(subtask, "permaId", "CR-1", "commentId", commentId, "summary", "Fix it"));
        assertEquals("ABC-2 Open", shown.getString("key") + " " + shown.getString("status"));
        // A comment id with no comment gives an errorMsg naming that id.
        assertThat(JiraServerSetupHttpTest.page(subtask, "permaId", "CR-1", "commentId", "99", "summary", "Fix it"),
                containsString("\"errorMsg\":\"Subtask not created - couldn't find comment for id '99'\""));
        HibernateUtil.closeSession();
    }
}
