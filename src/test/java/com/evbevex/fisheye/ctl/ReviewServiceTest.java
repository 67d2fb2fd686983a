/*
 * Drives the review service of a started instance end to end, against a two-revision Subversion
 * repository and a local SMTP server. The start method builds the repository, boots the instance
 * with that repository and the mail settings, waits for indexing, adds users, registers this
 * object as an event listener and then acts as the author user, so every test begins from that
 * state and stop tears it down. Tests switch the acting user with paired actAs and endAct calls.
 * They read what the service published through the events list and last(), and they turn results
 * into comparable keys with permaIds and reviewId.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.event.CommentCreatedEventImpl;
import com.atlassian.crucible.event.CommentResolutionChangedEventImpl;
import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.LogItemSearchCriteria;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

/**
 * Reviews through the started program's reviewService: created plain, from a patch and from SVN changesets;
 * reviewers, comments and their events, the workflow, filters, the activity log and a due reminder by mail.
 */
public class ReviewServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    /**
     * Owns the started instance; stop shuts it down after each test.
     */
    private final Run run = new Run();
    /**
     * Local SMTP server on a free port; the reminder assertion reads the messages it has received.
     */
    private GreenMail mail;
    private ReviewService reviews;
    /**
     * Filled by hear in arrival order and never cleared within a test, so last() returns whatever
     * event arrived most recently.
     */
    private final List<Object> events = new ArrayList<Object>();

    /**
     * Because the parameter is Object, this listener records events of any type that the publisher
     * hands to it.
     */
    @EventListener
    public void hear(Object event) {
        events.add(event);
    }

    @Before
    public void start() throws Exception {
        int smtpPort;
        // Binding port 0 lets the operating system choose a free port; the socket is closed again
        // so that the mail server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Revision 1 adds trunk with two files, one with a space in its name. Revision 2, by the
        // second user, changes the second line of a.txt from two to three.
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        repo.commit("alice", "Add a", e -> {
            e.addDir("/trunk", null, -1);
            file(e, "/trunk/a.txt", -1, "one\ntwo\n");
            file(e, "/trunk/a b.txt", -1, "spaced\n");
            e.closeDir();
        });
        // The message is a first line, then a blank line and more words; the changeset review
        // below expects only "Change a" as its name.
        repo.commit("bob", "Change a\n\nmore words", e -> {
            e.openDir("/trunk", 1);
            file(e, "/trunk/a.txt", 1, "one\nthree\n");
            e.closeDir();
        });
        // The config fragment points SMTP at the local server and adds a repository named rep for
        // the test repository, with access for logged-in users.
        UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<smtp host=\"127.0.0.1\" port=\"" + smtpPort
                + "\" from=\"crucible@example.com\"/><repository name=\"rep\"><svn url=\"" + repo.url + "\"/>"
                + "<security use-defaults=\"false\" allow-logged-in=\"true\"/></repository>");
        // Installs a licence built from two mocks; stop clears it again.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), mock(ProductLicense.class)));
        RepositoryManager repositories = SpringContext.getComponent("repositoryManager");
        repositories.stop();
        repositories.start();
        // Polls every 100 ms, up to 600 times (about 60 s), until the initial indexing of rep is
        // complete, and goes on without failing if it never completes.
        for (int i = 0; i < 600 && !repositories.getRepository("rep").getCfg().getStatus().isInitialIndexingComplete(); i++) {
            Thread.sleep(100);
        }
        // The first two users get true as the last argument and the third gets false; the refusal
        // test relies on that third user not being accepted as a reviewer.
        for (String name : new String[] {"alice", "bob"}) {
            userManager().addUser(name, name, name + "@example.com", "pw", true);
        }
        userManager().addUser("carol", "carol", "carol@example.com", "pw", false);
        // Closes the current Hibernate session before the service is used.
        HibernateUtil.closeSession();
        SpringContext.getComponent(EventPublisher.class, "eventPublisher").register(this);
        reviews = SpringContext.getComponent(ReviewService.class, "reviewService");
        // Every test starts as the first user, who becomes the author of reviews created without
        // switching users.
        actAs("alice");
    }

    @After
    public void stop() {
        // Shuts down the instance, then the mail server, and clears the licence set on the static
        // config in start.
        run.stop();
        mail.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    private static UserManager userManager() {
        return SpringContext.getComponent("userManager");
    }

    private static EffectiveUserProviderImpl effectiveUser() {
        return SpringContext.getComponent("effectiveUserProvider");
    }

    /**
     * Closes the session so that the user lookup runs in a new one. It then pushes a principal
     * that endAct pops, so tests pop before switching to another user.
     */
    private void actAs(String name) {
        HibernateUtil.closeSession();
        FecruUser user = userManager().getLicensedUser(name);
        effectiveUser().pushEffectivePrincipal(new UserLogin(user, null, null), user);
    }

    private void endAct() {
        effectiveUser().popEffectivePrincipal();
    }

    /**
     * Every review here is in project CR, so ids read CR-1, CR-2 and so on in creation order
     * within the fresh instance.
     */
    private static ReviewData review(String name) {
        return new ReviewData("CR", name, "about " + name, null, null);
    }

    @Test
    public void reviewsAreCreatedCommentedMovedThroughTheWorkflowFoundLoggedAndReminded() throws Exception {
        // As the first review it gets CR-1, starts as Draft and takes the acting user as its
        // author.
        ReviewData plain = reviews.createReview(review("Plain"));
        assertEquals("CR-1", plain.getPermaId().getId());
        assertEquals(ReviewData.State.Draft, plain.getState());
        assertEquals("alice", plain.getAuthor().getUserName());

        // A unified diff against revision 2 of trunk/a.txt that replaces three with four and five;
        // it yields one item for the one file, with two expanded revisions.
        ReviewData patched = reviews.createReviewFromPatch(review("Patched"), "Index: trunk/a.txt\n"
                + "===================================================================\n"
                + "--- trunk/a.txt\t(revision 2)\n+++ trunk/a.txt\t(working copy)\n"
                + "@@ -1,2 +1,3 @@\n one\n-three\n+four\n+five\n");
        List<ReviewItemData> patchItems = reviews.getReviewItemsForReview(patched.getPermaId());
        assertEquals(1, patchItems.size());
        FisheyeReviewItemData patchItem = (FisheyeReviewItemData) patchItems.get(0);
        assertEquals("trunk/a.txt", patchItem.getToPath());
        assertEquals(2, patchItem.getExpandedRevisions().size());

        // Null name and description: the name comes out as the first line of revision 2's message,
        // the author as its committer, and the item spans revision 1 to 2.
        ReviewData fromChangeset = reviews.createReviewFromChangeSets(new ReviewData("CR", null, null, null, null),
                "rep", Collections.singletonList(new ChangesetData("2")));
        assertEquals("Change a", fromChangeset.getName());
        assertEquals("bob", fromChangeset.getAuthor().getUserName());
        FisheyeReviewItemData csItem = (FisheyeReviewItemData) reviews.getReviewItemsForReview(
                fromChangeset.getPermaId()).get(0);
        assertEquals("rep", csItem.getRepositoryName());
        assertEquals("1", csItem.getFromRevision());
        assertEquals("2", csItem.getToRevision());
        // Revision 1 adds the file whose name has a space; its content URL must carry that space
        // encoded as %20.
        List<String> contentUrls = new ArrayList<String>();
        for (ReviewItemData item : reviews.getReviewItemsForReview(reviews.createReviewFromChangeSets(
                review("Added"), "rep", Collections.singletonList(new ChangesetData("1"))).getPermaId())) {
            contentUrls.add(((FisheyeReviewItemData) item).getExpandedRevisions().get(0).getContentUrl());
        }
        assertThat(contentUrls.toString(), containsString("/trunk/a%20b.txt"));

        // The following steps share CR-1 and run in order: reviewer, comment life cycle, workflow,
        // completion, close, log.
        PermId<ReviewData> cr1 = plain.getPermaId();
        reviews.addReviewers(cr1, new String[] {"bob"});
        assertEquals("bob", reviews.getAllReviewers(cr1).iterator().next().getUserName());

        // Each comment call is followed by a check on the event recorded last: created, edited,
        // then a resolution change to UNRESOLVED.
        GeneralCommentData comment = reviews.addGeneralComment(cr1, new GeneralCommentData("Why?", false));
        PermId<CommentData> commentId = comment.getPermId();
        assertThat(commentId.getId(), containsString("CMT:"));
        assertEquals("cru.review.comment.created", ((CommentCreatedEventImpl) last()).calculateEventName());
        reviews.updateComment(commentId, new GeneralCommentData("Why so?", false));
        assertEquals("cru.review.comment.edited", ((CommentUpdatedEventImpl) last()).calculateEventName());
        reviews.setCommentResolution(commentId, CommentResolutionStatus.UNRESOLVED);
        assertEquals(CommentResolutionStatus.UNRESOLVED,
                ((CommentResolutionChangedEventImpl) last()).getNewResolution().getStatus());
        endAct();

        // As reviewer, the comment starts unread, and marking it read returns the updated data; a
        // removed reply leaves the parent with no replies.
        actAs("bob");
        assertEquals(CommentData.Status.UNREAD, reviews.getComment(commentId).getReadStatus());
        assertEquals(CommentData.Status.READ, reviews.markCommentAsRead(commentId).getReadStatus());
        GeneralCommentData reply = reviews.addReply(commentId, new GeneralCommentData("Because.", false));
        assertEquals("Because.", reviews.getComment(commentId).getReplies().get(0).getMessage());
        reviews.removeComment(reply.getPermId());
        assertEquals(0, reviews.getComment(commentId).getReplies().size());
        reviews.setCommentResolution(commentId, CommentResolutionStatus.RESOLVED);
        // The reviewer's approval is refused, while the author's approval below moves Draft to
        // Review and records a state-changed event.
        try {
            reviews.changeState(cr1, ReviewService.Action.Approve);
            fail("a reviewer approved");
        } catch (NotPermittedException expected) {
        }
        endAct();

        actAs("alice");
        assertEquals(ReviewData.State.Review, reviews.changeState(cr1, ReviewService.Action.Approve).getState());
        assertEquals(ReviewData.State.Review, ((ReviewStateChangedEvent) last()).getNewState());
        endAct();

        actAs("bob");
        // The toReview filter lists CR-1 for its reviewer until that reviewer completes it; then
        // the list is empty.
        assertEquals(List.of("CR-1"), permaIds(reviews.getFilteredReviews("toReview", false)));
        reviews.completeReview(cr1, true);
        assertEquals(List.of(), permaIds(reviews.getFilteredReviews("toReview", false)));
        endAct();

        actAs("alice");
        // Summarize comes first; closing with a summary then returns Closed.
        reviews.changeState(cr1, ReviewService.Action.Summarize);
        assertEquals(ReviewData.State.Closed, reviews.closeReviewWithSummary(cr1, "Done").getState());
        List<String> log = new ArrayList<String>();
        HibernateUtil.closeSession();
        // Each log item becomes "action [user] description"; hasItems only requires these five to
        // be present, in any order, among possibly more.
        for (LogItem item : SpringContext.<LogItemManager>getComponent("logItemManager")
                .getLogItems(LogItemSearchCriteria.create().reviewIds(reviewId(cr1)))) {
            log.add(item.getAction() + " [" + item.getUser() + "] " + item.getDescription());
        }
        assertThat(log, hasItems("review.reviewer.added [alice] bob", "comment.added [alice] Why?",
                "comment.changed [bob] Why so?", "review.state.changed [alice] Draft to Review",
                "review.state.changed [alice] Summarize to Closed"));

        // Truncates now to the start of the hour. Due is one day later (24 × 3600 × 1000 ms) and
        // the reminder one minute before that hour, so the reminder is already past when reminders
        // are fired.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MILLISECOND, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MINUTE, 0);
        ReviewData due = review("Due");
        due.setDueDate(new Date(hour.getTimeInMillis() + 24 * 3600 * 1000L));
        due.setReminderDate(new Date(hour.getTimeInMillis() - 60 * 1000L));
        PermId<ReviewData> dueId = reviews.createReview(due).getPermaId();
        reviews.addReviewers(dueId, new String[] {"bob"});
        reviews.changeState(dueId, ReviewService.Action.Approve);
        HibernateUtil.closeSession();
        // Fires reminders directly instead of waiting for a schedule; the newest received message
        // must go to the reviewer and name the review id.
        SpringContext.<NotificationManager>getComponent("notificationManager").findAndFireReminders();
        MimeMessage reminder = mail.getReceivedMessages()[mail.getReceivedMessages().length - 1];
        assertEquals("bob@example.com", reminder.getAllRecipients()[0].toString());
        assertThat(reminder.getSubject(), containsString("Reminder: " + dueId.getId()));
    }

    @Test
    public void theReviewIndexFindsAReviewByItsName() throws Exception {
        // Both names contain release, but only this one contains alpha, so the alpha query must
        // return just its primary key.
        Integer alpha = reviewId(reviews.createReview(review("Alpha release")).getPermaId());
        reviews.createReview(review("Beta release"));
        ReviewItemIndexer index = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");
        SearchScope anyone = new SearchScope(null, QuickSearchTimeBucket.ANY_DATE);
        // Polls every 100 ms, up to 100 times (about 10 s), until both reviews are counted; the
        // assertion after the loop fails if they never are.
        for (int i = 0; i < 100 && index.countHits(index.queryForReviewDetails("release", anyone)) < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, index.countHits(index.queryForReviewDetails("release", anyone)));
        assertEquals(List.of(alpha), index.findIds(index.queryForReviewDetails("alpha", anyone), "reviewPK"));
        // The index must sit under cache/cruidx in the instance directory.
        assertTrue("among the application caches", new File(AppConfig.getInstanceDir(), "cache/cruidx").isDirectory());
    }

    @Test
    public void unknownReviewsForbiddenActionsAndUnlicensedReviewersAreRefused() {
        // A perma id that was never created raises NotFoundException.
        try {
            reviews.getReview(new PermId<ReviewData>("CR-99"));
            fail();
        } catch (NotFoundException expected) {
        }
        PermId<ReviewData> id = reviews.createReview(review("Guarded")).getPermaId();
        try {
            // The third user, added with false, is refused as a reviewer with NotFoundException,
            // and the message says so.
            reviews.addReviewers(id, new String[] {"carol"});
            fail("an unlicensed reviewer was added");
        } catch (NotFoundException e) {
            assertThat(e.getMessage(), containsString("is not a Crucible user"));
        }
        // Pops the author principal pushed in start before acting as the second user, who is not
        // this review's author.
        endAct();
        actAs("bob");
        try {
            reviews.changeState(id, ReviewService.Action.Abandon);
            fail("bob abandoned alice's review");
        } catch (NotPermittedException e) {
            // The refusal message names the review by its perma id.
            assertThat(e.getMessage(), containsString("the review " + id.getId()));
        }
    }

    /**
     * Newest recorded event; it throws IndexOutOfBoundsException if no event has arrived yet.
     */
    private Object last() {
        return events.get(events.size() - 1);
    }

    /**
     * Keeps the service's order, so assertions compare ordered lists.
     */
    private static List<String> permaIds(List<ReviewData> data) {
        List<String> ids = new ArrayList<String>();
        for (ReviewData d : data) {
            ids.add(d.getPermaId().getId());
        }
        return ids;
    }

    /**
     * Maps a perma id such as CR-1 to the review's numeric primary key, which is what the log
     * search and the index results use.
     */
    private static Integer reviewId(PermId<ReviewData> id) {
        return SpringContext.<com.evbevex.crucible.model.managers.ReviewManager>getComponent("reviewManager")
                .getReviewByPermaId(id.getId()).getId();
    }
}
