/*
 * Writes a config.xml for one Subversion repository and loads it into the shared AppConfig. It
 * then starts a RepositoryManager directly, with no web server, so the repository is scanned into
 * an Svn2Cache. The first test waits for initial indexing and checks changesets, authors, history,
 * content, tags, blame and the Lucene content index against four commits. It then starts a new
 * manager and reads the changesets back without waiting. The second test points at a missing
 * folder and expects the repository unavailable, with the failure logged. A log4j appender on
 * Logs.APP_LOG copies the application log into a StringWriter.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fisheye.plugins.scm.utils.repository.RepositoryState;
import com.atlassian.fisheye.svn.Svn2Cache;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

/**
 * A repository of config.xml is scanned by the program's repository manager into its cache, which then
 * answers as the repository does.
 */
public class Svn2ScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SystemOutRule out = new SystemOutRule().enableLog().mute();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    /**
     * Not final because the first test replaces it on restart; tearDown stops whichever manager is
     * current.
     */
    private RepositoryManager manager = new RepositoryManager();
    private final StringWriter log = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

    @After
    public void tearDown() throws Exception {
        // The appender is removed so later tests do not write into this test's StringWriter.
        Logs.APP_LOG.removeAppender(appender);
        manager.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    private void configure(String repositories) throws Exception {
        File inst = tmp.newFolder("inst");
        File config = new File(inst, "config.xml");
        Files.write(config.toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:0\"/></web-server>"
                + repositories + "</config>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        // The config is loaded into the shared AppConfig before the manager starts; the mocked
        // licence in LicenseInfo's first argument is then set on it.
        AppConfig.getsConfig().load(config);
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
    }

    @Test
    public void aRepositoryIsScannedAndServedFromItsCache() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        repo.commit("alice", "add a", e -> {
            e.addDir("/trunk", null, -1);
            // Two lines, so the blame of revision 2 has one chunk per origin.
            file(e, "/trunk/a.txt", -1, "one\ntwo\n");
            e.closeDir();
        });
        repo.commit("bob", "change a", e -> {
            e.openDir("/trunk", 1);
            file(e, "/trunk/a.txt", 1, "one\nthree\n");
            e.closeDir();
        });
        repo.commit("carol", "add b", e -> {
            e.openDir("/trunk", 2);
            file(e, "/trunk/b.txt", -1, "hello world\n");
            e.closeDir();
        });
        // Revision 4 copies /trunk as of revision 3 to /1.0; the tag rule ^/([0-9.]+) names that
        // tag 1.0.
        repo.commit("carol", "tag 1.0", e -> SvnTestRepo.copyDir(e, "/1.0", "/trunk", 3));
        configure("<repository name=\"rep\"><svn url=\"" + repo.url + "\"><symbolic>"
                + "<trunk regex=\"^/trunk\" name=\"trunk\"/><tag regex=\"^/([0-9.]+)\" name=\"${1}\"/>"
                + "</symbolic></svn></repository>");

        // Added before start so the scan's completion message is captured.
        Logs.APP_LOG.addAppender(appender);
        manager.start();
        Svn2Cache cache = (Svn2Cache) manager.getRepository("rep").getRevisionCache();
        // Polls every 100 ms for at most 600 rounds, about 60 seconds; if indexing never
        // completes, the assertions below fail instead.
        for (int i = 0; i < 600 && !manager.getRepository("rep").getCfg().getStatus().isInitialIndexingComplete(); i++) {
            Thread.sleep(100);
        }
        assertThat(log.toString(), containsString("Initial scan of repository rep is complete."));
        assertEquals(RepositoryState.AVAILABLE, manager.getRepository("rep").getState());

        // All four revisions are changesets, including the tag copy.
        assertEquals(List.of("1", "2", "3", "4"), cache.getChangeSetIds());
        ChangeSet second = cache.getChangeSet("2");
        assertEquals("bob", second.getAuthor());
        assertEquals("change a", second.getComment());
        // hasItems only requires these authors to be present; other names would not fail it.
        assertThat(cache.findAuthors(Path.ROOT), hasItems("alice", "bob", "carol"));

        List<String> history = new ArrayList<String>();
        // Revisions 3 and 4 do not change trunk/a.txt, so its history is revisions 1 and 2.
        for (FileRevision revision : cache.getFileHistory(new Path("trunk/a.txt"), false).getRevisions()) {
            history.add(revision.getRevision());
        }
        assertEquals(List.of("1", "2"), history);

        RevInfoKey a2 = new RevInfoKey(new Path("trunk/a.txt"), "2");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Writes the file's text at revision 2 into the stream.
        cache.getTextRevision(a2, content, null, null);
        assertEquals("one\nthree\n", content.toString("UTF-8"));
        // Revision 4 copied trunk at revision 3, where a.txt was still at revision 2, so that
        // revision carries tag 1.0.
        assertEquals(List.of("1.0"), new ArrayList<>(cache.getFileRevision(a2).getTags()));
        // Line "one" dates from revision 1 and line "three" from revision 2, giving one chunk for
        // each.
        List<BlameChunk> blame = cache.getBlame(a2).getChunks();
        assertEquals("1", blame.get(0).getBlameInfo().getRevision());
        assertEquals("2", blame.get(1).getBlameInfo().getRevision());

        // Opens a reader on the content index's directory and parses "hello" with SimpleAnalyzer;
        // only b.txt contains it, so there is one hit.
        IndexSearcher searcher = new IndexSearcher(IndexReader.open(
                cache.getLuceneConnection().get().getContentWriter().getDirectory()));
        TopDocs found = searcher.search(new QueryParser(LuceneConnection.VERSION, "content",
                new SimpleAnalyzer(LuceneConnection.VERSION)).parse("hello"), 10);
        assertEquals(1, found.totalHits);
        assertEquals("trunk/b.txt", searcher.doc(found.scoreDocs[0].doc).get("path"));

        manager.stop();
        // A new manager on the same instance answers from what the first one stored, since no wait
        // comes before these reads.
        manager = new RepositoryManager();
        manager.start();
        cache = (Svn2Cache) manager.getRepository("rep").getRevisionCache();
        assertEquals(List.of("1", "2", "3", "4"), cache.getChangeSetIds());
        assertEquals("carol", cache.getChangeSet("3").getAuthor());
    }

    @Test
    public void aRepositoryThatCannotBeReadIsReportedAndUnavailable() throws Exception {
        // A file: URI of a folder that does not exist under the temporary root.
        configure("<repository name=\"gone\"><svn url=\"" + new File(tmp.getRoot(), "none").toURI() + "\"/></repository>");
        Logs.APP_LOG.addAppender(appender);
        manager.start();
        // Checked straight after start with no wait, so the failure is already recorded when start
        // returns.
        assertEquals(RepositoryState.UNAVAILABLE, manager.getRepository("gone").getState());
        assertThat(log.toString(), containsString("Repository gone failed to start: Unable to connect to"));
    }
}
