/*
 * Builds a three-commit Subversion repository, with alice committing twice under /trunk and bob
 * once under /branches. It then starts the program on it with logged-in access allowed and checks
 * the user pages over HTTP. It borrows start, licensedRun, addUser and post from
 * UserLoginHttpTest. start installs one default CookieManager, so the session made by the login
 * post is carried by every later get in this test. The user list must be hidden from an anonymous
 * caller and shown after login, and each per-path committer page must count only commits under the
 * asked path.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * /users lists the licensed users to a logged-in user; /users/REPO/PATH the committers of a scanned path
 * with their commits.
 */
public class UserListHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void usersAndCommittersOfAPath() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        repo.commit("alice", "add a", e -> {
            e.addDir("/trunk", null, -1);
            file(e, "/trunk/a.txt", -1, "one\n");
            e.closeDir();
        });
        repo.commit("alice", "change a", e -> {
            // Revision 1 created /trunk, so the directory is opened at base revision 1 to change
            // a.txt in revision 2.
            e.openDir("/trunk", 1);
            file(e, "/trunk/a.txt", 1, "two\n");
            e.closeDir();
        });
        repo.commit("bob", "add b", e -> {
            e.addDir("/branches", null, -1);
            file(e, "/branches/b.txt", -1, "b\n");
            e.closeDir();
        });
        Run run = UserLoginHttpTest.licensedRun();
        // licensedRun leaves loadLicense empty, so this mocked licence is the one the started
        // program sees.
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        try {
            // Grants repository access to any logged-in user and names the repository rep at the
            // test repository's URL.
            String base = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "<repository-defaults><security "
                    + "allow-logged-in=\"true\"/></repository-defaults><repository name=\"rep\"><svn url=\"" + repo.url
                    + "\"/></repository>");
            UserLoginHttpTest.addUser("alice", "pw");
            UserLoginHttpTest.addUser("viewer", "pw");
            RepositoryManager repositories = SpringContext.getComponent("repositoryManager");
            // Polls every 100 ms for at most 300 rounds, about 30 seconds; if the scan never
            // completes, the loop just ends and the committer assertions below fail.
            for (int i = 0; i < 300 && !repositories.getRepository("rep").getCfg().getStatus().isInitialScanningComplete(); i++) {
                Thread.sleep(100);
            }
            // The anonymous request gets no person rows; get follows redirects, so this checks
            // whatever page /users leads to.
            assertThat(get(base + "/users"), not(containsString("class=\"person\"")));

            UserLoginHttpTest.post(base + "/login.do", "username", "viewer", "password", "pw");
            String users = get(base + "/users");
            assertThat(users, containsString("<td>alice</td>"));
            assertThat(users, containsString("<td>viewer</td>"));
            String trunk = get(base + "/users/rep/trunk");
            // Alice's row counts 2 commits under trunk (revisions 1 and 2); bob's only commit
            // touched /branches, so he must not appear.
            assertThat(trunk, containsString("<td>alice</td><td>alice</td><td>2</td>"));
            assertThat(trunk, not(containsString("bob")));
            // At the repository root, bob's branch commit is counted once.
            assertThat(get(base + "/users/rep"), containsString("<td>bob</td><td>bob</td><td>1</td>"));
        } finally {
            run.stop();
            // The licence lives on the config object reached through AppConfig.getsConfig(), so it
            // is cleared here and does not reach later tests.
            AppConfig.getsConfig().setLicense(null);
        }
    }

    private static String get(String url) throws Exception {
        // HttpURLConnection follows redirects by default, and an error status makes the stream
        // read throw IOException, failing the test.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }
}
