/*
 * Starts the whole server against a Subversion repository built in a temporary folder and checks
 * the XML answers of the REST API. The test commits five revisions: a trunk, a tag copied to /1.0
 * and a branch under /branches. Then start writes a config.xml with a repository named rep whose
 * symbolic rules map those paths to trunk, branch and tag names, starts the run and polls until
 * initial indexing completes. get fetches each command and strips the XML declaration, so answers
 * compare as plain strings. After the data queries come error answers and a login, token and
 * logout cycle.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.svn.SvnTestRepo;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.IOUtils;
import org.hamcrest.CustomMatcher;
import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The remote API of the started program answers from a scanned SVN repository.
 */
public class ApiRestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Restores the instance-directory property that start sets.
     */
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();
    /**
     * Mutes the server's console output while the test runs.
     */
    @Rule
    public SystemOutRule out = new SystemOutRule().mute();

    /**
     * UserLoginHttpTest.licensedRun supplies the Run; tearDown stops it and clears the licence
     * that start and the login part set on the shared configuration.
     */
    private final Run run = UserLoginHttpTest.licensedRun();
    private String api;

    @After
    public void tearDown() {
        run.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    @Test
    public void theApiAnswersWhatTheRepositoryHolds() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        // Revision 1 adds /trunk and a two-line a.txt; the log's angle brackets come back escaped
        // in the history answer below.
        repo.commit("alice", "add a <1>", e -> {
            e.addDir("/trunk", null, -1);
            file(e, "/trunk/a.txt", -1, "one\ntwo\n");
            e.closeDir();
        });
        // Revision 2 turns a.txt's lines one, two into one, three, four and adds b.txt: two lines
        // added and one removed, for a total of three lines, as getRevision reports.
        repo.commit("bob", "change a", e -> {
            e.openDir("/trunk", 1);
            file(e, "/trunk/a.txt", 1, "one\nthree\nfour\n");
            file(e, "/trunk/b.txt", -1, "b\n");
            e.closeDir();
        });
        // Revisions 3 and 4 copy trunk as of revision 2 to /1.0 and to /branches/1.x, which the
        // tag and branch rules of the configuration match.
        repo.commit("carol", "tag 1.0", e -> SvnTestRepo.copyDir(e, "/1.0", "/trunk", 2));
        repo.commit("carol", "branch 1.x", e -> {
            e.addDir("/branches", null, -1);
            SvnTestRepo.copyDir(e, "/branches/1.x", "/trunk", 2);
            e.closeDir();
        });
        // Revision 5 appends one line to the branch copy of a.txt, hence linesAdded 1 and
        // linesRemoved 0 for rev 5.
        repo.commit("dave", "fix on 1.x", e -> {
            e.openDir("/branches", 4);
            e.openDir("/branches/1.x", 4);
            file(e, "/branches/1.x/a.txt", 4, "one\nthree\nfour\nfive\n");
            e.closeDir();
            e.closeDir();
        });
        // The regex groups give the names: /branches/1.x becomes branch 1.x and /1.0 becomes tag
        // 1.0, which listTagsForRevision returns for trunk/b.txt at revision 2.
        start("<security allow-anon=\"true\"/><repository name=\"rep\"><svn url=\"" + repo.url + "\"><symbolic>"
                + "<trunk regex=\"^/trunk\" name=\"trunk\"/><branch regex=\"^/branches/([^/]+)\" name=\"${1}\"/>"
                + "<tag regex=\"^/([0-9.]+)\" name=\"${1}\"/></symbolic></svn>"
                + "<security allow-anon=\"true\"/></repository>");

        assertEquals("<response><string>rep</string></response>", get("listRepositories"));
        assertEquals("<response><pathinfo name=\"a.txt\" isFile=\"true\" isDir=\"false\" isHeadDeleted=\"false\"></pathinfo>"
                + "<pathinfo name=\"b.txt\" isFile=\"true\" isDir=\"false\" isHeadDeleted=\"false\"></pathinfo></response>",
                get("listPaths?rep=rep&path=/trunk"));
        // The branch copy has the same file names as trunk, so both listings must be equal.
        assertEquals(get("listPaths?rep=rep&path=/trunk"), get("listPaths?rep=rep&path=/branches/1.x"));
        assertThat(get("getRevision?rep=rep&path=/branches/1.x/a.txt&rev=5"), containsString("linesAdded=\"1\" linesRemoved=\"0\""));
        // The head query lists each file's latest revision: branch a.txt at 5, branch b.txt at 4
        // from the copy, and both trunk files at 2; no /1.0 paths appear in the answer.
        assertEquals("<response><row><path>branches/1.x/a.txt</path><revision>5</revision></row><row><path>branches/1.x/b.txt</path>"
                + "<revision>4</revision></row><row><path>trunk/b.txt</path><revision>2</revision></row><row><path>trunk/a.txt</path>"
                + "<revision>2</revision></row></response>", get("query?rep=rep&query="
                + URLEncoder.encode("select revisions where is head return path, revision", "UTF-8")));
        // The date is matched only as digits, dashes, T and colons with a zero offset, since the
        // commit time changes from run to run.
        assertThat(get("getRevision?rep=rep&path=/trunk/a.txt&rev=2"), matchesPattern("<response><revision path=\"trunk/a.txt\" "
                + "rev=\"2\" author=\"bob\" date=\"[-0-9T:]+\\+0000\" state=\"changed\" totalLines=\"3\" linesAdded=\"2\" "
                + "linesRemoved=\"1\" csid=\"2\"><log>change a</log></revision></response>"));
        // History of trunk/a.txt also reaches revision 5 on the branch copied from it, newest
        // first, and revision 1's log comes back with its brackets as entities.
        assertThat(get("listPathHistory?rep=rep&path=/trunk/a.txt"), matchesPattern("<response><history><revisions>"
                + "<revision path=\"branches/1.x/a.txt\" rev=\"5\".*<revision path=\"trunk/a.txt\" rev=\"2\".*</revision>"
                + "<revision path=\"trunk/a.txt\" rev=\"1\".*state=\"added\".*<log>add a &lt;1&gt;</log></revision></revisions></history></response>"));
        assertEquals("<response><string>1.0</string></response>", get("listTagsForRevision?rep=rep&path=trunk/b.txt&rev=2"));
        assertThat(get("getChangeset?rep=rep&csid=2"), matchesPattern("<response><changeset csid=\"2\" date=\"[^\"]+\" "
                + "author=\"bob\" branch=\"trunk\"><log>change a</log><revisions>"
                + "(<revisionkey path=\"trunk/[ab].txt\" rev=\"2\"></revisionkey>){2}</revisions></changeset></response>"));
        // Only revisions 1 and 2 touched /trunk, newest first; with no maxReturn given the answer
        // shows 3000.
        assertEquals("<response><changesets maxReturn=\"3000\"><csids><string>2</string><string>1</string></csids>"
                + "</changesets></response>", get("listChangesets?rep=rep&path=/trunk"));
        // Over the whole repository with maxReturn 1, only the newest changeset, 5, is kept.
        assertEquals("<response><changesets maxReturn=\"1\"><csids><string>5</string></csids></changesets></response>",
                get("listChangesets?rep=rep&path=/&start=2000-01-01&end=2999-01-01&maxReturn=1"));
        // All commits fall within the last half hour, so a start given at offset +02:00 thirty
        // minutes ago must pick the same changeset as a start in 2000, which needs the offset read
        // at its real instant.
        String halfAnHourAgo = OffsetDateTime.now(ZoneOffset.ofHours(2)).minusMinutes(30)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
        assertEquals(get("listChangesets?rep=rep&path=/&start=2000-01-01&maxReturn=1"),
                get("listChangesets?rep=rep&path=/&maxReturn=1&start=" + URLEncoder.encode(halfAnHourAgo, "UTF-8")));
        // b.txt was changed only in revision 2, by bob, and its single line counts as one added.
        assertEquals("<response><row><revision>2</revision><author>bob</author><linesAdded>1</linesAdded></row></response>",
                get("query?rep=rep&query=" + URLEncoder.encode("select revisions from file trunk/b.txt where author in (bob, carol) "
                        + "and is head return revision, author, linesAdded", "UTF-8")));
        // The upper-case pattern still finds revision 1's log, so this match does not depend on
        // case.
        assertEquals("<response><revisionkey path=\"trunk/a.txt\" rev=\"1\"></revisionkey></response>",
                get("query?rep=rep&query=" + URLEncoder.encode("select revisions from dir /trunk where comment matches \"ADD A\"", "UTF-8")));

        // Error answers are compared as whole strings, so their wording, trailing newlines and
        // &apos; escapes must stay exactly as shown.
        assertEquals("<response><error>unknown command frobnicate</error></response>", get("frobnicate"));
        assertEquals("<response><error>not a directory: /trunk/a.txt</error></response>", get("listPaths?rep=rep&path=/trunk/a.txt"));
        assertEquals("<response><error>file/revision not found: trunk/a.txt@9</error></response>", get("getRevision?rep=rep&path=trunk/a.txt&rev=9"));
        assertEquals("<response><error>Repository unavailable: nope\n</error></response>", get("listPaths?rep=nope&path=/"));
        assertEquals("<response><error>parameter &apos;path&apos; required but missing (argument number 3).\n</error></response>",
                get("listPaths?rep=rep"));
        assertThat(get("query?rep=rep&query=select+files"), containsString("<error>Syntax error in query: expected revisions at files"));

        // Login runs on the same server: a user is added and a licence set, and the token,
        // stripped of its response and string tags, has the form user, colon, text.
        UserLoginHttpTest.addUser("alice", "secret");
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        assertEquals("<response><error>authentication failed for alice</error></response>", get("login?username=alice&password=x"));
        String token = get("login?username=alice&password=secret").replaceAll("</?(response|string)>", "");
        assertThat(token, matchesPattern("alice:\\S+"));
        assertEquals("<response><string>rep</string></response>", get("listRepositories?auth=" + token));
        assertEquals("<response><boolean>true</boolean></response>", get("logout?auth=" + token));
        // After logout the same token is refused.
        assertEquals("<response><error>Given auth token not valid\n</error></response>", get("listRepositories?auth=" + token));
    }

    private void start(String body) throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released here so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File inst = tmp.newFolder("inst");
        Files.write(new File(inst, "config.xml").toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:" + port
                + "\"/></web-server>" + body + "</config>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        run.start();
        RepositoryManager manager = SpringContext.getComponent("repositoryManager");
        // Polls every 100 ms up to 600 times, about a minute at most; if indexing never completes
        // the loop just ends and the assertions run anyway.
        for (int i = 0; i < 600 && !manager.getRepository("rep").getCfg().getStatus().isInitialIndexingComplete(); i++) {
            Thread.sleep(100);
        }
        api = "http://127.0.0.1:" + port + "/api/rest/";
    }

    private static Matcher<String> matchesPattern(String regex) {
        // The whole string must match, since String.matches anchors the regex at both ends.
        return new CustomMatcher<String>("matches " + regex) {
            public boolean matches(Object item) {
                return item instanceof String && ((String) item).matches(regex);
            }
        };
    }

    private String get(String command) throws Exception {
        String xml = IOUtils.toString(new URL(api + command), StandardCharsets.UTF_8);
        // Removes a leading XML declaration with its newline, then trims, so answers compare as
        // bare response elements.
        return xml.replaceFirst("^<\\?xml[^>]*>\n", "").trim();
    }
}
