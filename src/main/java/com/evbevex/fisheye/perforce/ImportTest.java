/*
 * Loads the "import" dump and checks that /test/index.html has exactly one revision, but only on a
 * case-insensitive filesystem. On a case-sensitive filesystem setUp and tearDown skip the base
 * class entirely and testImport asserts nothing.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImportTest extends P4TestBase {
    @Override
    protected String getDumpName() {
        return "import";
    }

    private boolean caseSensitive;

    @Override
    @Before
    public void setUp() throws Exception {

        try {
            //We don't know whether the filesystem is case sensitive, so we check
            //whether a lower-cased path of a temp file resolves to the same file
            File testFile = File.createTempFile("Blah", "");

            // If the lower-cased canonical path also exists, the filesystem resolved it to the
            // same file; e.g. a temp file "Blah123" is also found as "blah123".
            File lcFile = new File(testFile.getCanonicalPath().toLowerCase());

            caseSensitive = !lcFile.exists();

            testFile.delete();
        } catch (IOException e) {
            // If creating or resolving the temp file fails, the filesystem is treated as
            // case-sensitive, which skips the test.
            caseSensitive = true;
        }

        if (!caseSensitive) {
            super.setUp();
        }
    }

    @Override
    @After
    public void tearDown() throws Exception {
        // Mirrors setUp: when super.setUp was skipped there is nothing for the base class to tear
        // down.
        if (!caseSensitive) {
            super.tearDown();
        }
    }

    @Test
    public void testImport() throws DbException {
        if (!caseSensitive) {
            Path path = new Path("/test/index.html");
            FileHistory history = cache.getFileHistory(path);
            Assert.assertEquals("history size incorrect", 1, history.getRevisions().size());
        }
    }
}
