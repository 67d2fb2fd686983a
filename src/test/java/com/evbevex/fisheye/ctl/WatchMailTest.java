/*
 * Runs the program twice on one instance folder. The first run has no repository; it adds the user
 * watcher with watches on rep's trunk and branches, then stops. After a commit to /trunk, the
 * second run has rep configured, so its scan finds the commit and mails it through a local
 * GreenMail SMTP server. The watcher and watches must therefore survive the restart. The test
 * asserts exactly one mail, addressed to the watcher, and its subject.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;
import com.evbevex.fisheye.web.WatchManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * A user's watch on a repository path mails the user once a scan brings a new commit under the path.
 */
public class WatchMailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void aCommitUnderAWatchedPathIsMailedAfterTheScan() throws Exception {
        int smtpPort;
        // A free local port for the SMTP server, taken from a socket bound to port 0 and closed at
        // once.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        File inst = tmp.newFolder("inst");
        String settings = "<smtp host=\"127.0.0.1\" port=\"" + smtpPort + "\" from=\"fisheye@example.com\"/>";
        String defaults = "<repository-defaults><security allow-logged-in=\"true\"/></repository-defaults>";
        // Set before start; licensedRun leaves this licence in place for both runs.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        Run run = UserLoginHttpTest.licensedRun();
        try {
            UserLoginHttpTest.start(run, inst, defaults + settings);
            // Called directly rather than through addUser, since the mocked licence is already
            // installed.
            SpringContext.<com.evbevex.fisheye.user.UserManager>getComponent("userManager")
                    .addUser("watcher", "Watcher", "watcher@example.com", "pw", true);
            WatchManager watches = SpringContext.getComponent("watchManager");
            // The watches name rep before any repository of that name is configured.
            watches.addWatch("watcher", "rep", new Path("trunk"));
            watches.addWatch("watcher", "rep", new Path("branches"));
            HibernateUtil.closeSession();
            run.stop();

            Thread.sleep(10);
            repo.commit("alice", "add a", e -> {
                e.addDir("/trunk", null, -1);
                file(e, "/trunk/a.txt", -1, "one\n");
                e.closeDir();
            });
            run = UserLoginHttpTest.licensedRun();
            // The second config adds rep at the test repository's URL beside the same SMTP
            // settings.
            UserLoginHttpTest.start(run, inst, defaults + "<repository name=\"rep\"><svn url=\"" + repo.url + "\"/></repository>"
                    + settings);
            // Waits up to 60 seconds for one incoming mail, and fails if none arrives.
            assertTrue(greenMail.waitForIncomingEmail(60000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            // The subject holds repository, path, revision and comment; no mail comes for the
            // branches watch, since the commit only touched /trunk.
            assertEquals("rep:/trunk 1: add a", mail.getSubject());
            assertEquals("watcher@example.com", mail.getAllRecipients()[0].toString());
            // A half-second pause so that a second mail sent soon after the first would show up in
            // the count.
            Thread.sleep(500);
            assertEquals(1, greenMail.getReceivedMessages().length);
        } finally {
            // run was reassigned, so this stops the second run when the test reached it, otherwise
            // the first.
            run.stop();
            greenMail.stop();
            AppConfig.getsConfig().setLicense(null);
            HibernateUtil.closeSession();
        }
    }
}
