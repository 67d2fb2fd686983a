/*
 * Fills in content-derived data for changesets that scanning left SCANNED. process walks the
 * cached changesets and reads each file revision's text and its predecessor's through pooled SVN
 * clients, outside the database lock. Then, under the cache's write lock, it computes line counts
 * and hunks with diff, updates and commits the content and diff Lucene indexes, and moves the
 * changeset to INFILLED while recording its revision as LAST_INFILL. The deadline lets one call do
 * part of the work; changesets still SCANNED are picked up by a later call.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.obfuscate.idb.ac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.subversion.javahl.types.Revision;

/**
 * Reads the content of the file revisions of scanned changesets: line counts, diff hunks against the
 * predecessor, the content index (latest content of each path) and the diff index; the changesets are then
 * INFILLED.
 */
public class Svn2Infill2Processor {
    private final Svn2RepositoryEngine engine;
    /**
     * One indexer serves every changeset this processor handles.
     */
    private final CommonIndexer indexer = new CommonIndexer();

    public Svn2Infill2Processor(Svn2RepositoryEngine engine) {
        this.engine = engine;
    }

    /**
     * timeLimitMillis is an absolute wall-clock deadline compared with System.currentTimeMillis,
     * not a duration.
     */
    public void process(long timeLimitMillis) throws RepositoryClientException, IOException {
        final Svn2Cache cache = engine.getCache();
        for (final SvnChangeSet cs : cache.getChangeSetDAO().getChangeSets()) {
            // Only SCANNED changesets are worked on. Those in any other state are passed over
            // before the deadline is checked.
            if (cs.getIndexingState() != ChangeSetIndexingState.SCANNED) {
                continue;
            }
            // The deadline is checked only between changesets, so one already started always
            // finishes. Returning leaves the rest SCANNED for the next call.
            if (System.currentTimeMillis() > timeLimitMillis) {
                return;
            }
            // Lets a stop request end the pass between changesets, before any content is fetched.
            engine.getStatus().throwOnStopRequested();
            final List<SvnRevInfo> revisions = cs.getRevisions();
            final List<String[]> contents = new ArrayList<String[]>();
            // Contents are fetched before taking the write lock, so the SVN reads do not hold it.
            // contents.get(i) pairs with revisions.get(i).
            for (SvnRevInfo revision : revisions) {
                contents.add(read(revision));
            }
            cache.withDbWriteLock(100, new DbTask<Void>() {
                public Void perform(ac db) {
                    try {
                        for (int i = 0; i < revisions.size(); i++) {
                            infill(cache, revisions.get(i), contents.get(i));
                        }
                        LuceneIndexes indexes = engine.getLuceneIndexes();
                        // Both index writers are committed before the state changes. If a commit
                        // throws, the changeset stays SCANNED and is taken again on a later pass.
                        indexes.getContentWriter().commit();
                        indexes.getDiffWriter().commit();
                        cache.getChangeSetDAO().setIndexingState(cs.getId(), ChangeSetIndexingState.INFILLED);
                        cache.setScanProperty(CommonProperties.LAST_INFILL.value, cs.getRevision());
                    } catch (IOException e) {
                        // IOException from indexing or committing leaves the task unchecked as
                        // DbException, with the changeset still SCANNED.
                        throw new DbException(e);
                    }
                    return null;
                }
            });
        }
    }

    /** The text of a live file revision and of its predecessor (null where there is none or it is binary). */
    private String[] read(SvnRevInfo revision) throws RepositoryClientException {
        // File type 1 is a file, the value Svn2MessageContext gives NodeKind.file. Directories,
        // other kinds and deleted paths get two nulls and nothing is fetched.
        if (revision.getFileType() != 1 || revision.isDead()) {
            return new String[2];
        }
        String text = text(revision.getPath(), revision.getSvnRevision());
        String before = null;
        if (revision.getPredecessor() != null) {
            // The predecessor's revision key is parsed as a long, so it must be a numeric SVN
            // revision. It is read at its own path, not this revision's path.
            before = text(revision.getPredecessor().getPath(), Long.parseLong(revision.getPredecessor().getRev()));
        }
        return new String[]{text, before};
    }

    private String text(Path path, long rev) throws RepositoryClientException {
        SvnThrottledClient client = engine.getClientPool().allocateClient();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Revision revision = Revision.getInstance(rev);
            client.streamFileContent(engine.getRepositoryInfo().getPathURL(path, rev), revision, revision, out);
            byte[] bytes = out.toByteArray();
            // Any zero byte marks the content as binary and yields null instead of decoded text.
            for (byte b : bytes) {
                if (b == 0) {
                    return null;
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            // Returned in finally so the client goes back to the pool even when streaming throws.
            engine.getClientPool().returnClient(client);
        }
    }

    private void infill(Svn2Cache cache, SvnRevInfo revision, String[] content) throws IOException {
        CommonRevInfoDAO dao = cache.getCommonRevInfoDAO();
        LuceneIndexes indexes = engine.getLuceneIndexes();
        int revid = revision.getRevID();
        // A deleted path only has its content-index documents removed, whatever its file type. It
        // gets no line count, hunks or diff files.
        if (revision.isDead()) {
            indexer.deleteDocumentsForPaths(indexes.getContentWriter(), Collections.singleton(revision.getPath()));
            return;
        }
        if (revision.getFileType() != 1) {
            return;
        }
        String text = content[0];
        // A null text means read found a zero byte, so the revision is flagged binary and is
        // neither diffed nor indexed.
        if (text == null) {
            dao.updateBinary(revid, true);
            return;
        }
        RepositoryConfig config = engine.getRepositoryConfig();
        List<String> lines = lines(text);
        // A missing or binary predecessor counts as empty, so every line is added. For example, a
        // new 3-line file gives one hunk (1, 1, 0, 3), with 3 lines added and 0 removed.
        List<String> before = content[1] == null ? Collections.<String>emptyList() : lines(content[1]);
        List<Hunk> hunks = new ArrayList<Hunk>();
        List<String> added = new ArrayList<String>();
        List<String> removed = new ArrayList<String>();
        diff(before, lines, hunks, added, removed);
        // Stored as FULL: the total line count of the new text, then the numbers of added and
        // removed lines from the diff.
        dao.updateLineCount(revid, lines.size(), added.size(), removed.size(), LineCountState.FULL);
        dao.setHunks(revid, hunks);
        // Content indexing runs only when enabled for the repository and when the size check on
        // the text length passes. The path's old documents are deleted first, so the index holds
        // only this path's latest content.
        if (config.isContentIndexingEnabled()
                && config.isOfIndexableSize(revision.getPath(), text.length(), revision.getRevision())) {
            indexer.deleteDocumentsForPaths(indexes.getContentWriter(), Collections.singleton(revision.getPath()));
            indexer.indexContents(indexes.getContentWriter(), revid, revision, new StringReader(text), null);
        }
        DiffTextCache diffTextCache = Svn2Utils.getDiffTextCache(engine, revision.getSvnRevision(), true);
        // Added and removed lines go to files named after the revision id, e.g. 42.added and
        // 42.removed, in the diff text cache's directory. They are attached to the revision before
        // insertNewFileRevision adds it to the diff index.
        revision.setTmpDiffAddedFile(write(diffTextCache, revid + ".added", added));
        revision.setTmpDiffRemovedFile(write(diffTextCache, revid + ".removed", removed));
        indexer.insertNewFileRevision(indexes.getDiffWriter(), revision, revid, diffTextCache, dao, false,
                config.getMaxIndexableSize());
    }

    private static File write(DiffTextCache cache, String name, List<String> lines) throws IOException {
        File file = new File(cache.getDir(), name);
        // Writes one line per entry in UTF-8, creating the file or replacing an existing one of
        // that name.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        return file;
    }

    private static List<String> lines(String text) {
        // Empty text has no lines; split would otherwise give one empty line.
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        // Splits on LF or CRLF. The -1 limit keeps trailing empty strings, and only the one left
        // by a final newline is dropped: "a\nb\n" gives a and b, while "a\n\n" gives a and one
        // empty line.
        List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\\r?\\n", -1)));
        if (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /** A longest-common-subsequence diff: the hunks (1-based lines) and the lines added and removed. */
    static void diff(List<String> a, List<String> b, List<Hunk> hunks, List<String> added, List<String> removed) {
        // lcs[i][j] is the length of the longest common subsequence of a from i and b from j. It
        // is filled from the ends backwards, and row n and column m stay 0. Time and memory grow
        // as n times m.
        int n = a.size();
        int m = b.size();
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        // Walks both lists together: equal lines are skipped, and each run of differing lines
        // becomes one hunk.
        while (i < n || j < m) {
            if (i < n && j < m && a.get(i).equals(b.get(j))) {
                i++;
                j++;
                continue;
            }
            int fromStart = i;
            int toStart = j;
            while (i < n || j < m) {
                if (i < n && j < m && a.get(i).equals(b.get(j))) {
                    break;
                }
                // Takes b's line as added when that keeps at least as long a common subsequence as
                // removing a's line. On a tie the addition is taken, so within a hunk additions
                // can come before removals.
                if (j < m && (i >= n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                    added.add(b.get(j++));
                } else {
                    removed.add(a.get(i++));
                }
            }
            // Each hunk gets 1-based starts in a and b and the number of lines taken from each.
            // For example, a = [x, y] and b = [x, z] gives Hunk(2, 2, 1, 1), added [z] and removed
            // [y].
            hunks.add(new Hunk(fromStart + 1, toStart + 1, i - fromStart, j - toStart));
        }
    }
}
