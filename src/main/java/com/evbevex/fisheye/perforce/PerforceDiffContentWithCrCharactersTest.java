/*
 * Loads the "mixed_eol" dump with fisheye.p4.use.system.line.separator set to true and slurp
 * errors ignored. It then checks diff metrics, blame and content of 10lines.txt. The
 * RestoreSystemProperties rule puts the system properties back after each test.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.svn.BlameChunkMatcher;

import java.io.IOException;

import org.hamcrest.Matcher;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;

/**
 * Checks that carriage return characters inside lines of a Perforce file are not treated as line breaks
 * when computing diff metrics, blame and content.
 */
public class PerforceDiffContentWithCrCharactersTest extends P4TestBase {

    private static final String FILENAME = "10lines.txt";
    private static final Path FILEPATH = new Path(FILENAME);

    @Rule
    public final RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Override
    protected void beforeSlurpDump() {
        // The property is set and FishEyeSysProps reloaded before the dump is slurped, so the scan
        // already uses it.
        System.setProperty("fisheye.p4.use.system.line.separator", Boolean.TRUE.toString());
        FishEyeSysProps.reloadProperties();
    }

    @Override
    protected String getDumpName() {
        return "mixed_eol";
    }

    @Override
    protected boolean getIgnoreSlurpErrors() {
        return true;
    }

    @Test
    public void testSlurpShouldNotTreatCarriageReturnAsNewLine() throws DbException, IOException {
        // Revision 2's content has 13 lines when split on "\n" only, three of them new; if the two
        // "\r" characters also ended lines the count would be 15.
        assertDiffMetrics(FILENAME, 1, 10, 10, 0);
        assertDiffMetrics(FILENAME, 2, 13, 3, 0);
        final Blame blame = assertBlame(FILEPATH, 2, 5);
        // Chunks are half-open line ranges: the two new lines at 3 to 5 and the one at 8 to 9
        // belong to revision 2, and the rest to revision 1.
        Assert.assertThat(blame.getChunks(), IsIterableContainingInOrder.contains(new Matcher[]{
                new BlameChunkMatcher(0, 3).withRevId(1),
                new BlameChunkMatcher(3, 5).withRevId(2),
                new BlameChunkMatcher(5, 8).withRevId(1),
                new BlameChunkMatcher(8, 9).withRevId(2),
                new BlameChunkMatcher(9, 13).withRevId(1)}));
        assertContent(FILEPATH, 2, "line 1\n" +
                "line 2\n" +
                "line 3\n" +
                "after line 3\rcomes a line\r" +
                "with some CR signs\n==== followed by a line that starts with many '=' signs\n" +
                "line 4\n" +
                "line 5\n" +
                "line 6\nafter line 6 comes a normal line\n" +
                "line 7\n" +
                "line 8\n" +
                "line 9\n" +
                "line 10");
    }

}
