package com.evbevex.fisheye.svn;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fisheye.dag.NewGraphUtils;
import com.atlassian.fisheye.svn.Svn2Cache;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

/**
 * The changesets of a release range (J9): those of the newer changeset's history that are not in the older one's.
 */
public class UniqueAncestorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SystemOutRule out = new SystemOutRule().mute();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    private final RepositoryManager manager = new RepositoryManager();

    @After
    public void tearDown() throws Exception {
        manager.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    @Test
    public void theRangeHoldsTheCommitsAfterTheOlderUpToTheNewer() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            repo.commit("alice", "commit " + n, e -> file(e, "/f" + n + ".txt", -1, "x\n"));
        }
        File inst = tmp.newFolder("inst");
        File config = new File(inst, "config.xml");
        Files.write(config.toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:0\"/></web-server>"
                + "<repository name=\"rep\"><svn url=\"" + repo.url + "\"/></repository></config>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        AppConfig.getsConfig().load(config);
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        manager.start();
        for (int i = 0; i < 600 && !manager.getRepository("rep").getCfg().getStatus().isIndexingUpToDate(); i++) {
            Thread.sleep(100);
        }
        SvnChangeSetDAO dao = ((Svn2Cache) manager.getRepository("rep").getRevisionCache()).getChangeSetDAO();

        assertEquals(Set.of("3", "4", "5"), ids(NewGraphUtils.getUniqueAncestors("2", "5", dao)));
        assertEquals(Set.of(), ids(NewGraphUtils.getUniqueAncestors("4", "4", dao)));
        assertEquals(Set.of(), ids(NewGraphUtils.getUniqueAncestors("4", "2", dao)));
    }

    private static Set<String> ids(Set<ChangeSet> changesets) {
        Set<String> ids = new TreeSet<String>();
        for (ChangeSet cs : changesets) {
            ids.add(cs.getId());
        }
        return ids;
    }
}
