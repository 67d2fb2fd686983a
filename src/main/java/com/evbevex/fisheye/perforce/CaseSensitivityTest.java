/*
 * Loads the "case" dump with the repository's case mode taken from the host filesystem, and runs
 * its checks only when that filesystem is case-insensitive. Those checks cover several things:
 * different spellings of a path reach the same three-revision history, and each revision reports
 * the spelling it was recorded with. EyeQL path matching and recent change-set lookups ignore
 * case. The bucket graph holds a single lower-case entry per path. On a case-sensitive filesystem
 * testSlurp makes no assertions and passes.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class CaseSensitivityTest extends P4TestBase {

    @Override
    protected String getDumpName() {
        return "case";
    }

    @Override
    protected boolean getCaseSensitive() {
        // Because the repository mode follows the filesystem, the assertions below run only where
        // the repository is case-insensitive too.
        return isFilesystemCaseSensitive();
    }

    @Test
    public void testSlurp() throws Exception {
        if (!getCaseSensitive()) {
            // Both this spelling and the one with "Dir2" must yield the same three revisions.
            Path path = new Path("/dir1/dir2/test.txt");
            FileHistory history = cache.getFileHistory(path);
            Assert.assertEquals("history size incorrect", 3, history.getRevisions().size());

            path = new Path("/dir1/Dir2/test.txt");
            history = cache.getFileHistory(path);
            Assert.assertEquals("history size incorrect", 3, history.getRevisions().size());

            // The key's path is matched ignoring case, but the returned path keeps each revision's
            // own spelling: revision 2 comes back as dir1/Dir2/Test.txt and revision 3 as
            // dir1/dir2/test.txt, both without a leading slash.
            RevInfoKey key = new RevInfoKey(new Path("/DIR1/dir2/test.TXT"), "2");
            FileRevision revision = cache.getFileRevision(key);
            Assert.assertNotNull("Revision not found", revision);
            Assert.assertEquals("Path incorrect", "dir1/Dir2/Test.txt", revision.getPath().getPath());

            key = new RevInfoKey(new Path("/DIR1/dir2/test.TXT"), "3");
            revision = cache.getFileRevision(key);
            Assert.assertNotNull("Revision not found", revision);
            Assert.assertEquals("Path incorrect", "dir1/dir2/test.txt", revision.getPath().getPath());

            // An all upper-case pattern must still match revisions 1, 2 and 3 of the file.
            assertContainsRevs("select revisions from dir /" +
                    " where path like \"DIR1/DIR2/TEST.TXT\"" +
                    "", 3, new int[]{1, 2, 3});


            RecentChangesParams2 params = new RecentChangesParams2();
            // Mixed-case base path; the limit of 10 is above the three change sets expected, so it
            // does not cut the result.
            params.setBasePath(new Path("DiR1/dIR2"));
            params.setMaxReturn(10);

            // The map is keyed by change set id, which is why the ids "1", "2" and "3" are looked
            // up as strings.
            Map<String, ChangeSet> changeSets = getChangeSetMap(cache.findRecentChangeSets(params));
            Assert.assertEquals("Unexpected results in recent test", 3, changeSets.size());

            Assert.assertTrue("Changeset is missing from list", changeSets.containsKey("1"));
            Assert.assertTrue("Changeset is missing from list", changeSets.containsKey("2"));
            Assert.assertTrue("Changeset is missing from list", changeSets.containsKey("3"));


            // Full dump of the bucket graph: root, dir1 and dir1/dir2 appear as cache nodes and
            // the file as a data node, each with 2 branch × 2 extension × 2 author keys, so 4 × 8
            // = 32 lines; every path is lower-case, so the differently cased revisions share one
            // entry per key.
            Assert.assertEquals(getEngine().getBucketGraph().toStringFull(), "\n" +
                    " cache [__TRUNKLIKE__, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    " cache [__TRUNKLIKE__, .txt, tester] 13442=[0,3] \n" +
                    " cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    " cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    " cache [head, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    " cache [head, .txt, tester] 13442=[0,3] \n" +
                    " cache [head, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    " cache [head, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1 cache [__TRUNKLIKE__, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1 cache [__TRUNKLIKE__, .txt, tester] 13442=[0,3] \n" +
                    "dir1 cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1 cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1 cache [head, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1 cache [head, .txt, tester] 13442=[0,3] \n" +
                    "dir1 cache [head, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1 cache [head, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1/dir2 cache [__TRUNKLIKE__, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2 cache [__TRUNKLIKE__, .txt, tester] 13442=[0,3] \n" +
                    "dir1/dir2 cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2 cache [__TRUNKLIKE__, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1/dir2 cache [head, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2 cache [head, .txt, tester] 13442=[0,3] \n" +
                    "dir1/dir2 cache [head, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2 cache [head, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [__TRUNKLIKE__, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [__TRUNKLIKE__, .txt, tester] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [__TRUNKLIKE__, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [__TRUNKLIKE__, __ALL_EXTENSIONS__, tester] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [head, .txt, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [head, .txt, tester] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [head, __ALL_EXTENSIONS__, __ALL_AUTHORS__] 13442=[0,3] \n" +
                    "dir1/dir2/test.txt data [head, __ALL_EXTENSIONS__, tester] 13442=[0,3] "
            );
        }
    }
}
