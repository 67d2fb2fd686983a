/*
 * Builds a four-revision repository whose copies fall partly outside config.xml's trunk, branch
 * and tag rules. It runs VerifySvnSymbolicRules.main over single revisions and reads its report
 * from captured System.out. Revision 1 creates /trunk/a.txt and /branches, and revision 2 copies
 * /trunk to /releases/1.0, which matches no rule. Revision 3 copies /trunk to /branches/b1, which
 * the branch rule covers. Revision 4 copies /trunk both to /trunk/old and to /zz. setUp writes
 * config.xml and sets the instance property before any test calls main.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.svn.SvnTestRepo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.rules.TemporaryFolder;

import static com.evbevex.fisheye.svn.SvnTestRepo.copyDir;
import static com.evbevex.fisheye.svn.SvnTestRepo.file;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;

/**
 * fisheyectl.sh svnrules REPO [-s N] [-e N] on a file:// repository with trunk/branches/tags rules.
 */
public class VerifySvnSymbolicRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SystemOutRule out = new SystemOutRule().enableLog().mute();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();

    @Before
    public void setUp() throws Exception {
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        repo.commit("alice", "layout", e -> {
            e.addDir("/trunk", null, -1);
            file(e, "/trunk/a.txt", -1, "one\n");
            e.closeDir();
            e.addDir("/branches", null, -1);
            e.closeDir();
        });
        repo.commit("bob", "release", e -> {
            e.addDir("/releases", null, -1);
            // Copies /trunk as of revision 1 into the new /releases directory.
            copyDir(e, "/releases/1.0", "/trunk", 1);
            e.closeDir();
        });
        repo.commit("bob", "branch", e -> {
            e.openDir("/branches", 1);
            copyDir(e, "/branches/b1", "/trunk", 1);
            e.closeDir();
        });
        repo.commit("carol", "two copies", e -> {
            e.openDir("/trunk", 1);
            copyDir(e, "/trunk/old", "/trunk", 1);
            e.closeDir();
            // /zz sits at the root, outside every rule.
            copyDir(e, "/zz", "/trunk", 1);
        });
        File inst = tmp.newFolder("inst");
        // The branch and tag rules name the symbolic branch or tag after the path segment captured
        // by ${1}, e.g. /branches/b1 gives b1.
        Files.write(new File(inst, "config.xml").toPath(), ("<config version=\"1.0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server>"
                + "<repository name=\"rep\"><svn url=\"" + repo.url + "\" path=\"\"><symbolic>"
                + "<trunk regex=\"^/trunk\" name=\"trunk\"/>"
                + "<branch regex=\"^/branches/([^/]+)\" name=\"${1}\"/>"
                + "<tag regex=\"^/tags/([^/]+)\" name=\"${1}\"/>"
                + "</symbolic></svn></repository></config>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
    }

    @Test
    public void copyOutsideTheRulesIsReportedAndCopyIntoBranchesIsNot() {
        // Checking only revision 2 finds one issue, the copy to /releases/1.0.
        VerifySvnSymbolicRules.main(new String[]{"rep", "-s", "2", "-e", "2"});
        assertThat(out.getLog(), containsString("Verification complete, 1 issue found."));
        assertThat(out.getLog(), containsString("Path /releases/1.0 reported 1 time."));

        out.clearLog();
        // Revision 3's copy lands under /branches/b1, which the branch rule matches, so nothing is
        // reported.
        VerifySvnSymbolicRules.main(new String[]{"rep", "-s", "3", "-e", "3"});
        assertThat(out.getLog(), containsString("Verification complete, no issues found."));
    }

    @Test
    public void everyCopyOfARevisionIsCheckedAfterACopyIntoTrunk() {
        // Two issues are reported for revision 4, one of them /zz, so the copy into /trunk/old
        // does not end the check of the revision's other copy.
        VerifySvnSymbolicRules.main(new String[]{"rep", "-s", "4", "-e", "4"});
        assertThat(out.getLog(), containsString("Verification complete, 2 issues found."));
        assertThat(out.getLog(), containsString("Path /zz reported 1 time."));
    }

    @Test
    public void anUnknownRepositoryOrRevisionIsReported() {
        VerifySvnSymbolicRules.main(new String[]{"nope", "-s", "1", "-e", "HEAD"});
        assertThat(out.getLog(), containsString("No repository found of name: nope"));
        out.clearLog();
        // The log is not cleared after this call, so the final not-check below covers both the "x"
        // run and the "99" run.
        VerifySvnSymbolicRules.main(new String[]{"rep", "-s", "x", "-e", "HEAD"});
        assertThat(out.getLog(), containsString("Invalid start revision: x"));
        // With no -e, a start past the head revision 4 is refused before any verification begins.
        VerifySvnSymbolicRules.main(new String[]{"rep", "-s", "99"});
        assertThat(out.getLog(), containsString("No such start revision 99: the repository's head revision is 4"));
        assertThat(out.getLog(), not(containsString("Verification complete")));
    }
}
