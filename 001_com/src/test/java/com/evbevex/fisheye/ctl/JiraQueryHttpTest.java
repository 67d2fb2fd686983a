package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.reports.JiraQueryService;
import com.atlassian.jira.standin.JiraServerStandIn;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.svn.SvnTestRepo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * The JIRA issues of a release range (J9): the keys in the commit messages, read from the JIRA server of config.xml.
 */
public class JiraQueryHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties properties = new RestoreSystemProperties();
    @Rule
    public SystemOutRule out = new SystemOutRule().mute();

    private final Run run = UserLoginHttpTest.licensedRun();
    private JiraServerStandIn jira;

    @After
    public void tearDown() {
        run.stop();
        jira.stop();
        AppConfig.getsConfig().setLicense(null);
    }

    @Test
    public void theKeysOfTheCommitsAreReadFromJira() throws Exception {
        jira = new JiraServerStandIn(0);
        jira.addIssue("ABC-1", "first", "Closed", "ann", "Ann", new Date(1000));
        jira.addIssue("ABC-2", "second", "Open", null, null, new Date(2000));
        SvnTestRepo repo = new SvnTestRepo(tmp.newFolder("svn"));
        String[] messages = {"ABC-1 start", "fix ABC-2 and ABC-1", "no key", "XYZ-9 unknown to JIRA"};
        for (int i = 0; i < messages.length; i++) {
            int n = i;
            repo.commit("alice", messages[i], e -> file(e, "/f" + n + ".txt", -1, "x\n"));
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File inst = tmp.newFolder("inst");
        Files.write(new File(inst, "config.xml").toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:"
                + port + "\"/></web-server><repository name=\"rep\"><svn url=\"" + repo.url + "\"/></repository>"
                + "<jira-server name=\"JIRA\" url=\"http://127.0.0.1:" + jira.getPort() + "/\"/></config>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        AppConfig.getsConfig().setLicense(new LicenseInfo(mock(ProductLicense.class), null));
        run.start();
        RepositoryManager manager = SpringContext.getComponent("repositoryManager");
        for (int i = 0; i < 600 && !manager.getRepository("rep").getCfg().getStatus().isIndexingUpToDate(); i++) {
            Thread.sleep(100);
        }
        RevisionCache<?> cache = manager.getRepository("rep").getRevisionCache();
        List<ChangeSet> changesets = new ArrayList<ChangeSet>();
        for (String csid : cache.getChangeSetIds()) {
            changesets.add(cache.getChangeSet(csid));
        }

        JiraQueryService.JiraIssueList issues = SpringContext.<JiraQueryService>getComponent("jiraQueryService").getJirasFor(changesets);
        Map<String, String> statuses = new TreeMap<String, String>();
        for (JiraIssue issue : issues.getIssues()) {
            statuses.put(issue.getKey(), issue.getStatus().getName() + (issue.getAssignee() == null ? "" : " " + issue.getAssignee().getDisplayName()));
        }
        assertEquals("{ABC-1=Closed Ann, ABC-2=Open}", statuses.toString());
        assertEquals("{1=[ABC-1], 2=[ABC-2, ABC-1], 4=[XYZ-9]}", issues.getChangeSetToIssues().toString());
        assertEquals("3", issues.getChangeSetsWithNoIssues().get(0).getId());
        assertEquals(0, issues.getExceptions().size());

        jira.stop();
        issues = SpringContext.<JiraQueryService>getComponent("jiraQueryService").getJirasFor(changesets.subList(0, 1));
        assertEquals(0, issues.getIssues().size());
        assertEquals("JIRA", issues.getExceptions().keySet().iterator().next().getName());
    }
}
