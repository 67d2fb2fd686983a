/*
 * Checks that change 2 of the "bad_job_name" dump has exactly one fix, the job "-d", whose name
 * starts with a dash, and that an EyeQL query on p4:jobid for that exact name returns one
 * revision.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.SearchResults;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class BadJobNameTest extends P4TestBase {

    @Override
    protected String getDumpName() {
        return "bad_job_name";
    }


    @Test
    public void testBadJobName() throws DbException {
        P4ChangeSet p4ChangeSet = cache.getChangeSet("2");
        // Copying into a set removes duplicate job names, so the size check counts distinct fixes
        // only.
        Set<String> fixes = new HashSet<String>(p4ChangeSet.getFixes());

        Assert.assertEquals("Number of fixes is incorrect", 1, fixes.size());

        Assert.assertTrue("Fix is incorrect", fixes.contains("-d"));
    }

    @Test
    public void testBadJobNameEyeQL() throws Exception {
        SearchResults collator = testHarness.evaluateQuery(
                "select revisions from dir /" +
                        " where p4:jobid =  \"-d\"" +
                        ""
        );
        int size = collator.size();
        Assert.assertEquals("Result set incorrect size", 1, size);
    }
}
