package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The revisions of a repository cache as CommonRevInfoDAO stores them in the cache's item store.
 */
public class CommonRevInfoDAOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static CommonFileRevision revision(String rev, String author, long date, String comment, RevInfoKey predecessor) {
        CommonFileRevision ri = new CommonFileRevision();
        ri.setPath(new Path("trunk/a.txt"));
        ri.setRevision(rev);
        ri.setAuthor(author);
        ri.setDate(date);
        ri.setComment(comment);
        ri.setChangeSetId(rev);
        ri.addBranch("trunk");
        ri.setAdded(predecessor == null);
        ri.setModify(predecessor != null);
        ri.setPredecessor(predecessor);
        ri.setLineCount(2);
        return ri;
    }

    private static CommonRevInfoDAO dao(InfinityDbHandle dbh) {
        return new CommonRevInfoDAO(dbh, new CommonStringTables(dbh), true, true, new NullLicenseEnforcer());
    }

    @Test
    public void revisionsAreStoredFoundAndKeptAcrossACommit() throws Exception {
        File file = new File(tmp.getRoot(), "cache/data.bin");
        InfinityDbHandle dbh = new InfinityDbHandle(file);
        CommonRevInfoDAO dao = dao(dbh);
        RevInfoKey first = new RevInfoKey(new Path("trunk/a.txt"), "1");
        int r1 = dao.insertNew(revision("1", "alice", 1000, "add a", null), null, false, false);
        int r2 = dao.insertNew(revision("2", "bob", 2000, "change a", first), null, false, false);
        dao.setBlameSpans(r2, Arrays.asList(new BlameChunk(1, 1, 1, r1), new BlameChunk(2, 2, 1, r2)));
        dbh.commit();
        dbh.close();

        dao = dao(new InfinityDbHandle(file));
        assertEquals(r2, dao.getRevId(new RevInfoKey(new Path("trunk/a.txt"), "2")));
        CommonFileRevision loaded = new CommonFileRevision();
        dao.load(r2, loaded);
        assertEquals("bob", loaded.getAuthor());
        assertEquals("change a", loaded.getComment());
        assertEquals(2000, loaded.getDate());
        assertEquals(first, loaded.getPredecessor());
        assertEquals(Integer.valueOf(r1), dao.getPredecessorOf(r2));
        assertEquals(Collections.singletonList(r2), dao.getChangeSetRevids("2"));
        assertEquals(r1, dao.getBlameSpans(r2).get(0).getRevId());
        assertEquals("alice", dao.getAuthorOfRevision(r1));
    }

    @Test
    public void revisionsWithTheSameDateAreAllOrdered() throws Exception {
        CommonRevInfoDAO dao = dao(new InfinityDbHandle(new File(tmp.getRoot(), "data.bin")));
        int r1 = dao.insertNew(revision("1", "alice", 1000, "one", null), null, false, false);
        int r2 = dao.insertNew(revision("2", "bob", 1000, "two", null), null, false, false);
        assertThat(dao.orderRevisions(Arrays.asList(r1, r2), false), containsInAnyOrder(r1, r2));
    }
}
