/*
 * Inserts two revisions of the same file, with the same timestamp, into a CommonRevInfoDAO on a
 * fresh InfinityDB file. It checks that orderRevisions returns both of them, in either order, so a
 * tie on the date loses neither.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertThat;

/**
 * CommonRevInfoDAO's order of revisions by date.
 */
public class CommonRevInfoDAOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A revision of trunk/a.txt committed at second 1. */
    private static CommonFileRevision revision(String rev, String author) {
        CommonFileRevision ri = new CommonFileRevision();
        ri.setPath(new Path("trunk/a.txt"));
        ri.setRevision(rev);
        ri.setAuthor(author);
        // Both revisions get this same date, so the date alone cannot order them.
        ri.setDate(1000);
        ri.setComment(rev);
        ri.setChangeSetId(rev);
        ri.addBranch("trunk");
        ri.setAdded(true);
        ri.setLineCount(2);
        return ri;
    }

    @Test
    public void revisionsWithTheSameDateAreAllOrdered() throws Exception {
        // A new database file in the temporary folder, so each run starts empty.
        InfinityDbHandle dbh = new InfinityDbHandle(new File(tmp.getRoot(), "data.bin"));
        CommonRevInfoDAO dao = new CommonRevInfoDAO(dbh, new CommonStringTables(dbh), true, true, new NullLicenseEnforcer());
        // insertNew returns the int key that orderRevisions takes.
        int r1 = dao.insertNew(revision("1", "alice"), null, false, false);
        int r2 = dao.insertNew(revision("2", "bob"), null, false, false);
        // containsInAnyOrder requires each key exactly once but fixes no order between the tied
        // revisions.
        assertThat(dao.orderRevisions(Arrays.asList(r1, r2), false), containsInAnyOrder(r1, r2));
    }
}
