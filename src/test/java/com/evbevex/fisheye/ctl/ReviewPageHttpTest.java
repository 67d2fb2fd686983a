/*
 * Tests the JSON actions behind the review page, stateActionAjax.do and editReviewDetails.do,
 * against a started program. Before each test, start() brings up a GreenMail SMTP server on a free
 * port and starts the program configured to mail there. It then sets a licence, adds two users,
 * creates the reviews CR-1 and CR-2 as the first user, and logs that user in. The tests post forms
 * through post() and read the results back through the review, user and log-item managers.
 * review() closes the Hibernate session before every lookup. stop() shuts down the program and the
 * mail server and clears the licence and session.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.LogItemSearchCriteria;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * The review page's actions over HTTP against the started program: editing a review's details, and
 * moving it through its workflow, answered in JSON.
 */
public class ReviewPageHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    private final Run run = new Run();
    private GreenMail mail;
    private String base;

    @Before
    public void start() throws Exception {
        int smtpPort;
        // ServerSocket(0) gets a free port from the OS; the socket is closed at once so that
        // GreenMail can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Mail from the program goes to the GreenMail server just started, which lets the
        // notification test read it.
        base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<smtp host=\"127.0.0.1\" port=\"" + smtpPort
                + "\" from=\"crucible@example.com\"/>");
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        UserManager users = SpringContext.getComponent("userManager");
        users.addUser("alice", "Alice", "alice@example.com", "pw", true);
        users.addUser("bob", "Bob", "bob@example.com", "pw", true);
        // Closes the session after the users are written and before one of them is loaded as the
        // acting principal.
        HibernateUtil.closeSession();
        EffectiveUserProviderImpl effectiveUser = SpringContext.getComponent("effectiveUserProvider");
        FecruUser alice = users.getLicensedUser("alice");
        effectiveUser.pushEffectivePrincipal(new UserLogin(alice, null, null), alice);
        SpringContext.<ReviewService>getComponent("reviewService").createReview(
                new ReviewData("CR", "Plain", "about it", null, null));
        SpringContext.<ReviewService>getComponent("reviewService").createReview(
                new ReviewData("CR", "Parent", "", null, null));
        effectiveUser.popEffectivePrincipal();
        HibernateUtil.closeSession();
        // This login is the session that later post() calls run under, until a test logs in as the
        // other user.
        assertEquals(302, UserLoginHttpTest.post(base + "/login.do", "username", "alice", "password", "pw"));
    }

    @After
    public void stop() {
        run.stop();
        mail.stop();
        AppConfig.getsConfig().setLicense(null);
        HibernateUtil.closeSession();
    }

    /**
     * Builds a URL-encoded form from name/value pairs and posts it to /json/<action>.do. The test
     * fails unless the answer is JSON, and the body is read with getInputStream(), which throws on
     * an error status.
     */
    private String post(String action, String... nameValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/json/" + action + ".do").openConnection();
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertThat(connection.getContentType(), containsString("application/json"));
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * Always loads CR-1, after closing the session so earlier cached state is not reused.
     */
    private static Review review() {
        HibernateUtil.closeSession();
        return SpringContext.<ReviewManager>getComponent("reviewManager").getReviewByPermaId("CR-1");
    }

    /**
     * Each entry is the action, a space and the description, e.g. "review.property.changed Title:
     * Plain -> Renamed".
     */
    private static List<String> log(Review review) {
        List<String> log = new ArrayList<String>();
        for (LogItem item : SpringContext.<LogItemManager>getComponent("logItemManager")
                .getLogItems(LogItemSearchCriteria.create().reviewIds(review.getId()))) {
            log.add(item.getAction() + " " + item.getDescription());
        }
        return log;
    }

    @Test
    public void approvingADraftPutsItInReview() throws Exception {
        // The first approve moves the new review into the Review state, so the second is refused
        // for that state; an unknown key returns this exact error object plus a trailing newline.
        assertThat(post("stateActionAjax", "permaId", "CR-1", "command", "action:approveReview"),
                containsString("{\"worked\":true,\"errorMsg\":\"\""));
        assertEquals("Review", review().getState().getName());

        assertThat(post("stateActionAjax", "permaId", "CR-1", "command", "action:approveReview"),
                containsString("{\"worked\":false,\"errorMsg\":\"Cannot Approve a review in the "));
        assertEquals("{\"worked\":false,\"errorMsg\":\"Review CR-99 does not exist\"}\n",
                post("stateActionAjax", "permaId", "CR-99", "command", "action:approveReview"));

        // The reviewers field takes the numeric user id, not the username.
        int bob = SpringContext.<UserManager>getComponent("userManager").getUser("bob").getId();
        post("editReviewDetails", "permaId", "CR-1", "projectKey", "CR", "command", "save", "title", "Plain",
                "reviewers", String.valueOf(bob));
        // After logging in as the added reviewer, post() acts as that user, who can complete and
        // then uncomplete the review.
        assertEquals(302, UserLoginHttpTest.post(base + "/login.do", "username", "bob", "password", "pw"));
        assertThat(post("stateActionAjax", "permaId", "CR-1", "command", "action:completeReview"),
                containsString("{\"worked\":true,\"errorMsg\":\"\""));
        assertTrue(review().isAllReviewersComplete());
        post("stateActionAjax", "permaId", "CR-1", "command", "action:uncompleteReview");
        assertFalse(review().isAllReviewersComplete());
        // Uncompleting clears the reviewer's completion but leaves the review in the Review state.
        assertEquals("Review", review().getState().getName());
    }

    @Test
    public void editingDetailsChangesTheReviewLogsAndNotifies() throws Exception {
        // The review is approved first, so adding a reviewer is logged as a mid-review addition.
        post("stateActionAjax", "permaId", "CR-1", "command", "action:approveReview");
        int bob = SpringContext.<UserManager>getComponent("userManager").getUser("bob").getId();
        String answer = post("editReviewDetails", "permaId", "CR-1", "projectKey", "CR", "command", "save",
                "title", "Renamed", "description", "about it", "reviewers", String.valueOf(bob),
                "dueDateString", "2027-01-15", "newAuthor", "9999");
        assertThat(answer, containsString("{\"worked\":true,\"errorMsg\":\"\",\"title\":\"Renamed\""));

        Review review = review();
        assertEquals("Renamed", review.getName());
        assertEquals("bob", review.getReviewers().iterator().next().getUsername());
        // The due date is parsed in the JVM's default time zone to compare with what was stored.
        assertEquals(ISO8601DateHelper.parseAsTimeZone("2027-01-15", TimeZone.getDefault()), review.getDueDate());
        assertEquals("alice", review.getAuthor().getUsername()); // an unknown user is no author
        List<String> log = log(review);
        assertThat(log, hasItems("review.property.changed Title: Plain -> Renamed",
                "review.reviewer.added.mid.review bob"));
        // The due-date change is logged from an empty old value; the match stops short of the full
        // date.
        assertThat(log.toString(), containsString("review.property.changed Due date:  -> 2027-01-1"));
        assertThat(log.toString(), not(containsString("Author:")));
        // Waits up to 5000 ms for one message, the notification to the reviewer who was just
        // added.
        mail.waitForIncomingEmail(5000, 1);
        MimeMessage notification = mail.getReceivedMessages()[0];
        assertEquals("bob@example.com", notification.getAllRecipients()[0].toString());
        assertThat(GreenMailUtil.getBody(notification), containsString("You have been added as a reviewer in CR-1"));

        for (int i = 0; i < 2; i++) { // the same parent again is no change
            post("editReviewDetails", "permaId", "CR-1", "projectKey", "CR", "command", "save", "title", "Renamed",
                    "description", "about it", "reviewers", String.valueOf(bob), "dueDateString", "2027-01-15",
                    "parentReviewId", "CR-2");
        }
        // Posting CR-2 as parent twice sets it once, and the second save adds no further log
        // entry.
        assertEquals("CR-2", review().getParentReview().getPermaId());
        assertEquals(1, log(review()).stream().filter(item -> item.contains("Parent review")).count());

        // With no fields beyond the key, an unknown review still gets the same error object as the
        // state action.
        assertEquals("{\"worked\":false,\"errorMsg\":\"Review CR-99 does not exist\"}\n",
                post("editReviewDetails", "permaId", "CR-99", "projectKey", "CR", "command", "save"));
    }
}
