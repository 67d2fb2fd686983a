/*
 * Tests the release report servlet of a started program over HTTP. start() builds an SVN
 * repository with one commit per message and a JIRA with ABC-1 closed and ABC-2 open. It then
 * starts the licensed program on both and waits for the repository's initial indexing. The tests
 * fetch report pages and pull values out of the HTML with all(). The first test also creates and
 * approves a review of revision 3. Both tests cover edges: bad or missing parameters, no licence,
 * empty ranges and a JIRA that can't be reached. stop() undoes the licence and the Hibernate
 * session as well as stopping both servers.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.jira.standin.JiraServerStandIn;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The release report of the started program, /plugins/servlet/revset-report/REPO?r1=&r2=, on a scanned SVN
 * repository with JIRA keys in its commit messages and a review holding one of its commits.
 */
public class RevSetReportHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    private final Run run = UserLoginHttpTest.licensedRun();
    private JiraServerStandIn jira;

    @After
    public void stop() {
        run.stop();
        jira.stop();
        AppConfig.getsConfig().setLicense(null);
        HibernateUtil.closeSession();
    }

    /**
     * IOUtils.toString on a URL throws for an HTTP error status, so every page read here, error
     * messages included, must come back with a success code.
     */
    private static String get(String url) throws Exception {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    /**
     * Collects group 1 of each match in page order, or an empty list; every regex passed in needs
     * one capturing group.
     */
    private static List<String> all(String regex, String page) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(page);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    /**
     * Starts the program under a licence on an SVN repository of a commit by alice a message and a JIRA of ABC-1
     * (Closed) and ABC-2 (Open), once the repository is scanned; its base URL.
     */
    private String start(String... messages) throws Exception {
        jira = new JiraServerStandIn(0);
        jira.addIssue("ABC-1", "first", "Closed", null, null, new Date(1000));
        jira.addIssue("ABC-2", "second", "Open", null, null, new Date(2000));
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        for (int i = 0; i < messages.length; i++) {
            // n copies i so the lambda sees an effectively final value. Message i becomes SVN
            // revision i+1 in the fresh repository, so "ABC-2 second", the third message, is r3.
            int n = i;
            repo.commit("alice", messages[i], e -> file(e, "/f" + n + ".txt", -1, "x\n"));
        }
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        // Anonymous access is allowed on the repository and globally, so get() needs no login;
        // this jira-server has no id attribute.
        String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<repository name=\"rep\"><svn url=\""
                + repo.url + "\"/><security allow-anon=\"true\"/></repository><security allow-anon=\"true\"/>"
                + "<jira-server name=\"JIRA\" url=\"http://127.0.0.1:" + jira.getPort() + "/\"/>");
        RepositoryManager repositories = SpringContext.getComponent("repositoryManager");
        // Polls every 100 ms for at most 600 rounds, about a minute, then returns whether or not
        // indexing has finished.
        for (int i = 0; i < 600 && !repositories.getRepository("rep").getCfg().getStatus().isInitialIndexingComplete(); i++) {
            Thread.sleep(100);
        }
        return base;
    }

    @Test
    public void theReportListsTheCommitsOfTheRangeWithTheirIssuesAndReviews() throws Exception {
        String base = start("start", "ABC-1 first", "ABC-2 second", "more for ABC-1", "later");
        UserManager users = SpringContext.getComponent("userManager");
        users.addUser("alice", "Alice", "alice@example.com", "pw", true);
        HibernateUtil.closeSession();
        FecruUser alice = users.getLicensedUser("alice");
        EffectiveUserProviderImpl effectiveUser = SpringContext.getComponent("effectiveUserProvider");
        effectiveUser.pushEffectivePrincipal(new UserLogin(alice, null, null), alice);
        ReviewService reviews = SpringContext.getComponent("reviewService");
        // The review holds changeset 3, the "ABC-2 second" commit; it is created as the pushed
        // principal and approved so that the report counts it as outstanding.
        ReviewData review = reviews.createReviewFromChangeSets(new ReviewData("CR", null, null, null, null), "rep",
                Collections.singletonList(new ChangesetData("3")));
        reviews.changeState(review.getPermaId(), ReviewService.Action.Approve);
        effectiveUser.popEffectivePrincipal();
        HibernateUtil.closeSession();

        // For the range 1 to 4 the commits are listed newest first as 4, 3 and 2, so r1 itself is
        // not part of the range.
        String report = get(base + "/plugins/servlet/revset-report/rep?r1=1&r2=4");
        assertThat(report, containsString("Release Report: rep 1 to 4</h1>")); // r4 has a later changeset on its branch
        assertEquals(List.of("4 alice: more for ABC-1", "3 alice: ABC-2 second", "2 alice: ABC-1 first"),
                all("<li class=\"commit \\w+\">([^(]*) \\(", report));
        assertThat(report, containsString("3 alice: ABC-2 second (1 outstanding issue, 1 outstanding review) review CR-1</li>"));
        // Issues are grouped under status headings, Closed before Open here.
        assertEquals(List.of("Closed", "Open"), all("<h3>(\\w+)</h3>\\s*<ul>\\s*<li class=\"issue\"", report));
        assertEquals(List.of("ABC-1", "ABC-2"), all("<li class=\"issue\">([^<]*)</li>", report));
        assertEquals(List.of("CR-1 ABC-2 second"), all("<li class=\"review\">([^<]*)</li>", report));
        assertEquals(List.of("1"), all("open issues: (\\d+)", report)); // one of the two is still open

        // Only r1 is given, so the servlet answers with its usage message.
        assertThat(get(base + "/plugins/servlet/revset-report/rep?r1=1"),
                containsString("Missing query params r1 and/or r2: must be changeset ids"));
        assertThat(get(base + "/plugins/servlet/revset-report/nope?r1=1&r2=4"),
                containsString("&quot;nope&quot; is not a valid repository name"));
        assertThat(get(base + "/plugins/servlet/revset-report?r1=1&r2=4"),
                containsString("No repository name given in url"));
        // Clearing the licence while the program runs is enough to switch the report off.
        AppConfig.getsConfig().setLicense(null);
        assertThat(get(base + "/plugins/servlet/revset-report/rep?r1=1&r2=4"),
                containsString("Fisheye is required for the Release Report plugin"));
    }

    @Test
    public void eachCommitCountsTheIssuesOfAllItsKeysAndAnEmptyRangeHasNoCommits() throws Exception {
        // Revisions 1 to 4 carry the four messages in order, so the range 1 to 4 lists r4, r3 and
        // r2.
        String report = start("start", "fix ABC-2 and ABC-1", "no key", "XYZ-9 unknown to JIRA")
                + "/plugins/servlet/revset-report/rep";
        String page = get(report + "?r1=1&r2=4");
        // r2 names both issues but counts one outstanding issue, because ABC-1 is closed; XYZ-9,
        // unknown to JIRA, counts as no issue.
        assertEquals(List.of("XYZ-9 unknown to JIRA (No Issue, No Review)", "no key (No Issue, No Review)",
                "fix ABC-2 and ABC-1 (1 outstanding issue, No Review)"),
                all("<li class=\"commit \\w+\">\\d+ alice: ([^<]*)</li>", page));
        assertEquals(List.of("ABC-1", "ABC-2"), all("<li class=\"issue\">([^<]*)</li>", page));
        // An empty range, r1 equal to r2, and a reversed range, r1 after r2, both give zero
        // commits.
        assertThat(get(report + "?r1=4&r2=4"), containsString("<h2>Commits (0)</h2>"));
        assertThat(get(report + "?r1=4&r2=2"), containsString("<h2>Commits (0)</h2>"));
        jira.stop(); // a JIRA that can't be reached leaves the commits without issues
        page = get(report + "?r1=1&r2=4");
        // The commits are still listed without JIRA; only the issue count drops to zero.
        assertThat(page, containsString("<h2>Commits (3)</h2>"));
        assertThat(page, containsString("<h2>Issues (0)</h2>"));
    }
}
