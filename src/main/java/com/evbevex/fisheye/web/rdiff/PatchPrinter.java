/*
 * Writes unified-diff patch text for one file at a time to a Writer, using revisions held in a
 * RevisionCache. sendAddedFile and sendFileDiff look up the file history and pick a case: binary,
 * a missing or dead side, identical revisions, or a real text diff. They then call writeDiffHeader
 * followed by writeWholeFile or writeDiff for the hunks. Headers and labels follow CVS style when
 * the cache reports a CVS repository and a revision-label style otherwise. The PatchOptions in
 * mOpts are read by every write step. Each entry point pushes a thread-level Disposer and pops it
 * in a finally block.
 */
package com.evbevex.fisheye.web.rdiff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cvsrep.cache.CvsCache;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.FileDiffExplorer;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ViewFileAction;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PatchPrinter
{
    /**
     * Mutable settings for one printer; the public fields are read directly while output is
     * written.
     */
    public static class PatchOptions
    {
        /**
         * Unchanged lines kept around each change; handed to the diff explorer in writeDiff.
         */
        public int linesOfContext = 3;
        public String kOpt = null;
        public boolean absentAsEmpty = false;
        public String ignore = null;

        /**
         * Builds the flags echoed on the header's diff line: kOpt "kv", absentAsEmpty true and
         * ignore "w" give "-u -k kv -N -w", with trim dropping the trailing space.
         */
        public String toDiffOptsString()
        {
            StringBuffer s = new StringBuffer();
            s.append("-u ");
            if (kOpt != null)
            {
                s.append("-k ").append(kOpt).append(" ");
            }
            if (absentAsEmpty)
            {
                s.append("-N ");
            }
            if (ignore != null)
            {
                s.append("-").append(ignore).append(" ");
            }
            return s.toString().trim();
        }
    }

    /**
     * Indexed by month minus one, so the month component from DateHelper is treated as 1-based
     * here.
     */
    private static String[] RFC822_MONTH_NAMES = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    private static final String MSG_PREFIX = "FishEye";

    /**
     * Replaced wholesale by setOpts; getOpts returns this live object, so edits made through it
     * affect later output.
     */
    private PatchOptions mOpts = new PatchOptions();

    private final RevisionCache mCRep;
    private final Writer out;

    public PatchPrinter(RevisionCache CRep, Writer out)
    {
        this.mCRep = CRep;
        this.out = out;
    }

    public PatchOptions getOpts()
    {
        return mOpts;
    }

    public void setOpts(PatchOptions opts)
    {
        mOpts = opts;
    }

    /**
     * Writes the whole of revision rs2 as added lines against an empty old side. A failed history
     * lookup is logged and written into the output as a message instead of being thrown, and an
     * unknown revision also produces only a message line.
     */
    public void sendAddedFile(Path path, String rs2) throws IOException, DbException
    {
        Disposer.pushThreadInstance();
        try
        {
            FileHistory hist;
            try
            {
                hist = mCRep.getFileHistory(path);
            }
            catch (DbException e)
            {
                Logs.APP_LOG.warn("problem sending diff, skipping", e);
                out.write(MSG_PREFIX + ": error with file: " + e.getMessage() + "\n");
                return;
            }
            FileRevision rev2 = hist.getRevision(rs2);
            if (rev2 == null)
            {
                out.write(MSG_PREFIX + ": no such revision " + rs2 + " for file " + path + "\n");
                return;
            }
            // Binary files get only the header and a one-line notice, never their content.
            if (hist.isBinary())
            {
                writeDiffHeader(hist, null, rev2);
                out.write("Binary files differ\n");
            }
            else
            {
                writeDiffHeader(hist, null, rev2);
                writeWholeFile(true, rev2);
            }
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Compares revisions rs1 and rs2 of one file, where a revision that is absent or dead counts
     * as missing. Nothing is written when both sides are missing or when both name the same
     * revision. The Disposer pushed here is handed on to the binary comparison.
     */
    public void sendFileDiff(Path path, String rs1, String rs2) throws IOException, DbException
    {
        Disposer disposer = Disposer.pushThreadInstance();
        try
        {
            FileHistory hist;
            try
            {
                hist = mCRep.getFullFileHistory(path);
            }
            catch (DbException e)
            {
                Logs.APP_LOG.warn("problem sending diff, skipping", e);
                out.write(MSG_PREFIX + ": error with file: " + e.getMessage() + "\n");
                return;
            }
            FileRevision rev1 = hist.getRevision(rs1);
            FileRevision rev2 = hist.getRevision(rs2);
            boolean r1IsMissing = rev1 == null || rev1.isDead();
            boolean r2IsMissing = rev2 == null || rev2.isDead();
            if (r1IsMissing && r2IsMissing)
            {
                return;
            }
            // The binary check comes before the missing-side checks, so a binary file with one
            // side absent always reports that the files differ, whatever absentAsEmpty says.
            if (hist.isBinary())
            {
                writeBinaryDiff(disposer, hist, rev1, rev2);
            }
            else if (r1IsMissing)
            {
                // With absentAsEmpty the missing side acts as an empty file; the header gets null
                // instead of a dead revision, so it shows no -r pair and the empty-side label.
                if (mOpts.absentAsEmpty)
                {
                    writeDiffHeader(hist, null, rev2);
                    writeWholeFile(true, rev2);
                }
                else
                    writeIsDeadMsg(rs1, rev1, path);
            }
            else if (r2IsMissing)
            {
                if (mOpts.absentAsEmpty)
                {
                    writeDiffHeader(hist, rev1, null);
                    writeWholeFile(false, rev1);
                }
                else
                {
                    writeIsDeadMsg(rs2, rev2, path);
                }
            }
            else if (rev1.getRevision().equals(rev2.getRevision()))
            {
                return;
            }
            else
            {
                // The ignore option passes through to DiffOpts; side-by-side and soft wrap are off
                // because the output is a single column of prefixed lines.
                DiffOpts opts = new DiffOpts(mOpts.ignore);
                opts.setSideBySide(false);
                opts.setSoftWrap(false);
                FileDiffExplorer diffs = ViewFileAction.diffRevisions(mCRep, rev1, rev2, opts, mOpts.kOpt);
                writeDiff(hist, rev1, rev2, diffs);
            }
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }

    /**
     * A null rev means the tag named by rs1 has no revision in the file; otherwise the revision
     * exists but is dead, and the message suggests the N flag that absentAsEmpty emits as -N.
     */
    private void writeIsDeadMsg(String rs1, FileRevision rev, Path path)
            throws IOException
    {
        if (rev == null)
        {
            out.write(MSG_PREFIX + ": tag " + rs1 + " is not in file " + path + "\n");
        }
        else
        {
            out.write(MSG_PREFIX + ": Tag " + rs1 + " refers to a dead (removed) revision in file `" + path
                      + "'.\n");
            out.write(MSG_PREFIX + ": No comparison available.  Pass `N' to diff?\n");
        }
    }

    private void writeBinaryDiff(Disposer disposer, FileHistory hist, FileRevision rev1, FileRevision rev2)
            throws IOException, DbException
    {
        // Content is compared only when both revisions exist, and diffBinaryRevisions returning
        // false means no difference, so nothing is written. With either side null the files are
        // always reported as differing.
        boolean identical = rev1 != null && rev2 != null
                            ? !ViewFileAction.diffBinaryRevisions(
                disposer, mCRep, rev1.getRevInfoKey(), rev2.getRevInfoKey())
                            : false;
        if (identical)
        {
            return;
        }
        writeDiffHeader(hist, rev1, rev2);
        out.write("Binary files differ\n");
    }

    private void writeDiff(FileHistory hist, FileRevision rev1, FileRevision rev2, FileDiffExplorer diffs)
            throws IOException
    {
        // Identical revisions produce no output at all, not even a header.
        if (diffs.isIdentical())
        {
            return;
        }
        writeDiffHeader(hist, rev1, rev2);
        diffs.setContextLines(mOpts.linesOfContext);
        List sections = diffs.getSections();
        ArrayList<Section> hunk = new ArrayList<Section>();
        Iterator i = sections.iterator();
        // Groups consecutive sections into hunks: a hunk runs until a section flagged
        // isSkippedPrevious, which opens the next hunk, and its from/to sizes are the sums over
        // its sections. nextFirst carries that boundary section into the next pass and stays null
        // once the iterator is exhausted, which ends the loop.
        Section nextFirst = i.hasNext() ? (Section)i.next() : null;
        while (nextFirst != null)
        {
            hunk.clear();
            Section first = nextFirst;
            nextFirst = null;
            int size1 = first.getFromLength();
            int size2 = first.getToLength();
            hunk.add(first);
            while (i.hasNext())
            {
                Section next = (Section)i.next();
                if (next.isSkippedPrevious())
                {
                    nextFirst = next;
                    break;
                }
                hunk.add(next);
                size1 += next.getFromLength();
                size2 += next.getToLength();
            }

            // Section starts are 0-based, so one is added to give the 1-based numbers on the @@
            // line.
            out.write("@@ -" + rangeString(first.getFromStart() + 1, size1) + " ");
            out.write("+" + rangeString(first.getToStart() + 1, size2) + " @@\n");
            for(Section s: hunk)
            {
                // Common sections print old-side lines with a space. Changes print old lines with
                // '-' and new lines with '+', and a change section prints both, old first.
                if (s.isCommonSubsequence())
                {
                    writeLines(" ", diffs.getLines1(), s.getFromStart(), s.getFromLength(), s.fromHasTrailingEOL(diffs.getLines1()));
                    continue;
                }
                Hunk h = s.getHunk();
                if (h.isDelete() || h.isChange())
                {
                    writeLines("-", diffs.getLines1(), s.getFromStart(), s.getFromLength(), s.fromHasTrailingEOL(diffs.getLines1()));
                }
                if (h.isAdd() || h.isChange())
                {
                    writeLines("+", diffs.getLines2(), s.getToStart(), s.getToLength(), s.toHasTrailingEOL(diffs.getLines2()));
                }
            }
        }
    }

    /**
     * Formats one side of an @@ range: length 1 gives just the start, length 0 gives start minus
     * one, and any other length gives start,length. With start 10 that is "10" for length 1, "9,0"
     * for length 0 and "10,4" for length 4.
     */
    private String rangeString(int start, int len)
    {
        if (len != 1)
        {
            return (len == 0 ? start - 1 : start) + "," + len;
        }
        else
        {
            return Integer.toString(start);
        }
    }

    /**
     * Header order is the Index line, a separator, an RCS file line for CVS only, the diff command
     * line, then the ---/+++ labels for text files only. The +++ label swaps the revision
     * arguments so each label describes its own side.
     */
    private void writeDiffHeader(FileHistory hist, FileRevision rev1, FileRevision rev2)
            throws IOException
    {
        Path path = hist.getPath();
        String indexPath = getIndexPath(hist, rev1, rev2);
        out.write("Index: " + indexPath + "\n");
        out.write("===================================================================\n");
        if (mCRep.getRepositoryType() == ScmType.CVS)
        {
            CvsCache cvsrep = (CvsCache)mCRep;
            out.write("RCS file: " + cvsrep.getFilesystemFileForPath(path) + "\n");
        }
        boolean r1Null = rev1 == null;
        boolean r2Null = rev2 == null;
        out.write("diff " + mOpts.toDiffOptsString());
        // The -r pair appears only when both sides are present, so added or removed files show
        // just the flags.
        if (!r1Null && !r2Null)
        {
            out.write(" -r" + rev1.getRevision() + " -r" + rev2.getRevision());
        }
        out.write("\n");
        if (!hist.isBinary())
        {
            out.write("--- " + formatDiffLabel(indexPath, rev1, rev2) + "\n");
            out.write("+++ " + formatDiffLabel(indexPath, rev2, rev1) + "\n");
        }
    }

    /**
     * For CVS the history path is used unchanged. Otherwise the file name comes from the first
     * revision and the directory from the second, each falling back to the other side. Thus rev1
     * at a/Foo.java and rev2 at b/Bar.java give b/Foo.java, while rev1 alone gives rev1's own
     * path.
     */
    private String getIndexPath(FileHistory hist, FileRevision rev1, FileRevision rev2) throws IOException
    {
        if (mCRep.getRepositoryType() == ScmType.CVS)
        {
            return hist.getPath().toString();
        }
        else
        {
            // Combine the directory of the second revision with the file name of the first
            // (falling back to whichever revision is present).
            Path path1 = null;
            Path path2 = null;
            if (rev1 != null)
            {
                path1 = rev1.getPath();
                path2 = rev1.getPath();
            }
            if (rev2 != null)
            {
                path2 = rev2.getPath();
                if (path1 == null)
                {
                    path1 = rev2.getPath();
                }
            }
            if (path1 == null || path2 == null) // no revision given on either side
            {
                path1 = hist.getPath();
                path2 = path1;
            }
            Path comboPath = new Path(path2.getParent(), path1.getName());
            return comboPath.toString();
        }
    }

    private void writeWholeFile(boolean adding, FileRevision rev1) throws IOException, DbException
    {
        IndexedLineReader lineReader = mCRep.getUnicodeTextRevision(rev1, mOpts.kOpt, null);
        lineReader.scanRestOfFile();
        lineReader.seekLine(0);
        int nlines = lineReader.getTotalLines();
        String prefix;
        if (adding)
        {
            prefix = "+";
            out.write("@@ -0,0 +1");
            if (nlines > 1)
            {
                out.write(("," + nlines));
            }
            out.write(" @@\n");
        }
        else
        {
            prefix = "-";
            out.write("@@ -1");
            if (nlines > 1)
            {
                out.write(("," + nlines));
            }
            out.write(" +0,0 @@\n");
        }
        String line;
        // No newline is added between lines; the end-of-file marker starts with "\n" to close a
        // last line that has none.
        while (null != (line = lineReader.readline()))
        {
            out.write(prefix);
            out.write(line);
        }
        if (!lineReader.isEolTerminated())
        {
            out.write("\n\\ No newline at end of file\n");
        }
    }

    /**
     * Writes length lines from the 0-based start, seeking to each line before reading it; hasEol
     * false appends the marker after the last line.
     */
    private void writeLines(String prefix, IndexedLineReader lines, int start, int length, boolean hasEol)
            throws IOException
    {
        for (int l = start; l < start + length; l++)
        {
            out.write(prefix);
            lines.seekLine(l);
            out.write(lines.readline());
        }
        if (!hasEol)
        {
            out.write("\n\\ No newline at end of file\n");
        }
    }

    private String formatDiffLabel(String rpath, FileRevision rev, FileRevision otherRev)
    {
        if (mCRep.getRepositoryType() == ScmType.CVS)
        {
            return formatCVSDiffLabel(rpath, rev);
        }
        else
        {
            return formatSvnDiffLabel(rpath, rev, otherRev);
        }
    }

    /**
     * A null revision, for an added or deleted file, is labelled revision 0. When the other side
     * exists, the label adds rev's path relative to the other side's parent directory in
     * "(.../...)" form with leading ".." components stripped, so [.., .., b, Foo.java] becomes [b,
     * Foo.java].
     */
    private String formatSvnDiffLabel(String rpath, FileRevision rev, FileRevision otherRev)
    {
        StringBuffer s = new StringBuffer();
        if (rev == null)        // added or deleted
        {
            s.append(rpath).append("\t(revision 0)");
        }
        else
        {
            DateHelper.timeToComponents(rev.getDate());
            s.append(rpath).append('\t');
            if (otherRev != null)
            {
                s.append("(.../");
                Path path = rev.getPath();
                Path otherPath = otherRev.getPath();
                Path relativePath = path.getRelativePath(otherPath.getParent(), mCRep.isCaseSensitive());
                if (relativePath.isAbove())
                {
                    List<String> components = new ArrayList<String>(Arrays.asList(relativePath.getComponents()));
                    while (components.get(0).equals(".."))
                    {
                        components.remove(0);
                    }
                    relativePath = new Path(components);
                }
                s.append(relativePath);
                s.append(")\t");
            }
            s.append("(revision ");
            s.append(rev.getRevision());
            s.append(')');
        }
        return s.toString();
    }

    /**
     * CVS labels hold the path, then day, month name, year and hh:mm:ss with a fixed -0000 offset,
     * then the revision. A null revision gives the /dev/null label with the epoch time.
     */
    private String formatCVSDiffLabel(String rpath, FileRevision rev)
    {
        if (rev == null)
        {
            return "/dev/null\t1 Jan 1970 00:00:00 -0000";
        }
        // Going by the label layout, time[0] is the year, time[1] the month, time[2] the day and
        // time[3] to time[5] the hour, minute and second.
        int[] time = DateHelper.timeToComponents(rev.getDate());
        StringBuffer s = new StringBuffer();
        s.append(rpath).append('\t');
        StringUtil.pad(s, time[2], 1);
        s.append(' ');
        s.append(RFC822_MONTH_NAMES[time[1] - 1]);
        s.append(' ');
        StringUtil.pad(s, time[0], 1);
        s.append(' ');
        StringUtil.pad(s, time[3], 2);
        s.append(':');
        StringUtil.pad(s, time[4], 2);
        s.append(':');
        StringUtil.pad(s, time[5], 2);
        s.append(" -0000");
        s.append('\t').append(rev.getRevision());
        return s.toString();
    }
}
