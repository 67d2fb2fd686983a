/*
 * Sets up a one-revision Subversion repository, a local SMTP server and a licensed instance with
 * that repository and an admin user, then registers a commit hook whose pattern is +fail and whose
 * processing always throws. Through the smart-commit admin page it checks that the hook starts
 * enabled, that posting an empty form disables it, and that posting its key enables it again. A
 * second commit carrying +fail is then picked up by stopping and rerunning the repository, and the
 * test waits for the mail that reports the hook's error to the committer. The finally block shuts
 * everything down, clears the licence and closes the session.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.plugin.commithook.api.CommitHook;
import com.atlassian.fecru.plugin.commithook.internal.CommitHookManager;
import com.atlassian.fecru.plugin.commithook.internal.CommitHookModule;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * The smart-commit admin page of the started program saves a toggle, and a smart commit whose hook fails on
 * a new changeset mails the error to the committer.
 */
public class SmartCommitsHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void aFailingHookMailsItsErrorAndTheAdminPageSavesAToggle() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        repo.commit("alice", "start", e -> {
            e.addDir("/trunk", null, -1);
            SvnTestRepo.file(e, "/trunk/a.txt", -1, "one\n");
            e.closeDir();
        });
        int smtpPort;
        // Binding port 0 picks a free port, which is released again for the mail server.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Run run = UserLoginHttpTest.licensedRun();
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        // The symbolic trunk rule maps paths under /trunk to a branch named trunk; the admin user
        // is also the system admin.
        String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<repository name=\"rep\"><svn url=\"" + repo.url
                + "\"><symbolic><trunk regex=\"^/trunk\" name=\"trunk\"/></symbolic></svn></repository>"
                + "<security><admins><system-admins><user>boss</user></system-admins></admins></security>"
                + "<smtp host=\"127.0.0.1\" port=\"" + smtpPort + "\" from=\"fisheye@example.com\"/>");
        try {
            addUser("alice", "pw");
            addUser("boss", "pw");
            AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
            CommitHookManager hooks = SpringContext.getComponent("commitHookManager");
            // Registered enabled under the key test:fail. The pattern matches +fail in a commit
            // message, and processHook throws with the changeset's comment, so the mailed error
            // can be matched to this commit.
            hooks.register(new CommitHookModule("test:fail", "Failing hook", null, true, new CommitHook() {
                public Pattern getSyntaxPattern() {
                    return Pattern.compile("\\+fail");
                }

                public void processHook(com.atlassian.fisheye.spi.data.ChangesetDataFE changeset,
                                        com.atlassian.fisheye.spi.data.RepositoryDataFE repository,
                                        com.atlassian.crucible.spi.data.UserData user,
                                        com.atlassian.fecru.plugin.commithook.api.ErrorMessages errors, java.util.regex.Matcher matcher) {
                    throw new IllegalStateException("the hook broke on " + changeset.getComment());
                }
            }));

            String admin = base + "/plugins/servlet/smartcommits-admin";
            // Expects the redirect that follows a successful login before the admin page is
            // requested.
            assertEquals(302, post(base + "/login.do", "username", "boss", "password", "pw"));
            // GET shows the hook checked; posting an empty form saves with no key, which disables
            // the module and leaves nothing checked.
            assertThat(request(admin, null), containsString("value=\"test:fail\" checked"));
            assertThat(request(admin, ""), containsString("Saved configuration"));
            assertFalse(hooks.getCommitHookModule("test:fail").isEnabled());
            assertThat(request(admin, null), not(containsString("checked")));
            // Posting only the hook's key enables it again, ready for the commit below.
            request(admin, "smartCommitEnabled=test:fail");
            assertTrue(hooks.getCommitHookModule("test:fail").isEnabled());

            // Revision 2's message carries the +fail trigger.
            repo.commit("alice", "fix it +fail", e -> {
                e.openDir("/trunk", 1);
                SvnTestRepo.file(e, "/trunk/a.txt", 1, "two\n");
                e.closeDir();
            });
            RepositoryManager repositories = SpringContext.getComponent("repositoryManager");
            // Stops the repository and runs it again, then waits up to 60000 ms for one message.
            repositories.getRepository("rep").stop();
            repositories.runRepository("rep");
            assertTrue(greenMail.waitForIncomingEmail(60000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            // The subject names changeset 2 and repository rep; the recipient is the committer's
            // address, and the body holds the exception text.
            assertEquals("[Fisheye] Error processing smart commits for changeset 2 in repository rep", mail.getSubject());
            assertEquals("alice@example.com", mail.getAllRecipients()[0].toString());
            assertThat(GreenMailUtil.getBody(mail), containsString("the hook broke on fix it +fail"));
        } finally {
            run.stop();
            greenMail.stop();
            AppConfig.getsConfig().setLicense(null);
            HibernateUtil.closeSession();
        }
    }

    /** GETs the page, or POSTs the form when one is given; the page. */
    private static String request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any non-null form, even an empty one, turns the request into a POST through setDoOutput;
        // null sends a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
