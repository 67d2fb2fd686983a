/*
 * Turns a unified diff into one DiffRevisionInfo per file, in the order the files appear. parse
 * walks the lines once. A "diff --git" or "Index:" line starts a file, and a ---/+++ pair sets
 * paths, the base revision, and addition or deletion. Hunk headers hand off to readHunk, which
 * fills the current file's sections and line counts, and Git extended header lines set the
 * operation. Afterwards, a modification whose old path differs becomes a move, files without a
 * path are dropped, and an empty result throws.
 */
package com.evbevex.crucible.revision.diff.parser;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads unified diffs as Subversion ("Index:", "(revision N)"), Git ("diff --git", "index a..b", renames and
 * copies) and plain diff make them.
 */
public class Parser {
    /**
     * Groups are old start, old length, new start and new length, and the lengths are optional:
     * "@@ -3 +3,2 @@" gives 3, none, 3 and 2.
     */
    private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");
    /**
     * Finds the number in a Subversion header such as "--- a.txt (revision 12)".
     */
    private static final Pattern SVN_REVISION = Pattern.compile("\\(revision (\\d+)\\)");
    /**
     * Group 1 is the old blob hash of a Git line such as "index 1a2b..3c4d 100644".
     */
    private static final Pattern GIT_INDEX = Pattern.compile("^index ([0-9a-fA-F]+)\\.\\.([0-9a-fA-F]+).*");
    private static final String DEV_NULL = "/dev/null";

    /** The diff of the file of a patch revision. */
    public static DiffSectionViewsParser createDiffSectionViewsParser(CrucibleRevision revision, Patch patch,
                                                                      SyntaxDefinition syntaxDefinition) {
        try {
            return new DiffSectionViewsParser(patch.getDiffRevisionInfo(revision));
        } catch (IOException e) {
            // Patch.getDiffRevisionInfo throws IOException, which this method does not declare, so
            // it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the files of the patch, in order
     * @throws PatchException when a hunk is cut short or the text holds no file diff
     */
    public static List<DiffRevisionInfo> parse(String patch) throws PatchException {
        List<DiffRevisionInfo> files = new ArrayList<DiffRevisionInfo>();
        // The lookbehind splits after each "\n" and keeps it on its line, so hunk content keeps
        // its line endings; a final line without a newline is kept as it is.
        String[] lines = patch.split("(?<=\n)");
        DiffRevisionInfo current = null;
        boolean gitHeader = false;
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            String text = chomp(line);
            // The index is files.size() at creation, so getIndex counts files from 0 in patch
            // order.
            if (text.startsWith("diff --git ") || text.startsWith("Index: ")) {
                current = new DiffRevisionInfo(files.size());
                files.add(current);
                gitHeader = text.startsWith("diff --git ");
                if (gitHeader) {
                    // For "diff --git a/x b/x" the last space-separated part is the new path and
                    // the first is the old one, each without its a/ or b/ prefix.
                    String[] paths = text.substring("diff --git ".length()).split(" ");
                    current.setPath(new Path(stripPrefix(paths[paths.length - 1])));
                    Path fromPath = new Path(stripPrefix(paths[0]));
                    // An old path equal to the new one is stored as null, so only a rename or copy
                    // keeps a from path.
                    current.setFromPath(fromPath.equals(current.getPath()) ? null : fromPath);
                } else {
                    current.setPath(new Path(text.substring("Index: ".length()).trim()));
                }
                i++;
            } else if (text.startsWith("--- ") && i + 1 < lines.length && chomp(lines[i + 1]).startsWith("+++ ")) {
                // Opens a new file when no header line has started one, as in a plain diff; when
                // the current file already has hunks, meaning the next file of a plain diff; or
                // when a Git header left no path.
                if (current == null || !current.getSectionViews().isEmpty() || gitHeader && current.getPath() == null) {
                    current = new DiffRevisionInfo(files.size());
                    files.add(current);
                }
                // headerPath drops a tab-separated timestamp and a " (revision N)" suffix, leaving
                // just the path.
                String from = headerPath(text.substring(4));
                String to = headerPath(chomp(lines[i + 1]).substring(4));
                Matcher rev = SVN_REVISION.matcher(text);
                // In Subversion diffs, "(revision 0)" on the old side marks a file that is new to
                // the repository.
                if (rev.find()) {
                    current.setFromRevisionName(rev.group(1), RevisionIdentifier.Type.NUMBER);
                    if ("0".equals(rev.group(1))) {
                        current.setOperationType(DiffRevisionInfo.OperationType.ADDITION);
                    }
                }
                // A /dev/null side decides the case: on the old side it is an addition named by
                // the new path, on the new side a deletion named by the old path. Here the a/ or
                // b/ prefix is stripped even in plain diffs.
                if (DEV_NULL.equals(from)) {
                    current.setOperationType(DiffRevisionInfo.OperationType.ADDITION);
                    current.setPath(new Path(stripPrefix(to)));
                    current.setFromPath(null);
                } else if (DEV_NULL.equals(to)) {
                    current.setOperationType(DiffRevisionInfo.OperationType.DELETION);
                    current.setPath(new Path(stripPrefix(from)));
                    current.setFromPath(null);
                } else {
                    // Prefixes are stripped only after a Git header; plain diff paths stay as
                    // written.
                    current.setPath(new Path(gitHeader ? stripPrefix(to) : to));
                    Path fromPath = new Path(gitHeader ? stripPrefix(from) : from);
                    current.setFromPath(fromPath.equals(current.getPath()) ? null : fromPath);
                }
                // Skips both header lines.
                i += 2;
            } else if (current != null && HUNK.matcher(text).matches()) {
                // readHunk returns the index of the first line after the hunk.
                i = readHunk(current, lines, i);
            } else if (current != null && gitHeader) {
                Matcher index = GIT_INDEX.matcher(text);
                if (index.matches()) {
                    // The old blob hash becomes the base revision, typed HASH.
                    current.setFromRevisionName(index.group(1), RevisionIdentifier.Type.HASH);
                } else if (text.startsWith("new file mode")) {
                    current.setOperationType(DiffRevisionInfo.OperationType.ADDITION);
                } else if (text.startsWith("deleted file mode")) {
                    current.setOperationType(DiffRevisionInfo.OperationType.DELETION);
                } else if (text.startsWith("rename from ")) {
                    current.setOperationType(DiffRevisionInfo.OperationType.MOVE);
                } else if (text.startsWith("copy from ")) {
                    current.setOperationType(DiffRevisionInfo.OperationType.COPY);
                }
                i++;
            } else {
                i++;
            }
        }
        // A file still marked MODIFICATION whose old path differs becomes a MOVE: "--- old.txt"
        // with "+++ new.txt" gives a move from old.txt. COPY and other operations are left alone.
        for (DiffRevisionInfo file : files) {
            if (file.getOperationType() == DiffRevisionInfo.OperationType.MODIFICATION && file.getFromPath() != null) {
                file.setOperationType(DiffRevisionInfo.OperationType.MOVE);
            }
        }
        // Drops every file with no path before the empty check.
        files.removeIf(f -> f.getPath() == null);
        if (files.isEmpty()) {
            // Because of this check, a call that returns always holds at least one file.
            throw new PatchException("The text holds no file diff");
        }
        return files;
    }

    private static int readHunk(DiffRevisionInfo file, String[] lines, int i) throws PatchException {
        Matcher m = HUNK.matcher(chomp(lines[i]));
        m.matches();
        // An omitted length means one line, so "@@ -5 +5 @@" covers one old and one new line.
        int fromStart = Integer.parseInt(m.group(1));
        int fromLength = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        int toStart = Integer.parseInt(m.group(3));
        int toLength = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
        List<String> fromLines = new ArrayList<String>();
        List<String> toLines = new ArrayList<String>();
        i++;
        // Reads until both sides reach their declared lengths or the text ends. Context lines
        // count for both sides, "-" lines for the old side only, and "+" lines for the new side
        // only. For "@@ -1,2 +1,3 @@" followed by " a", "-b", "+c", "+d", the old side is [a, b]
        // and the new side [a, c, d].
        while ((fromLines.size() < fromLength || toLines.size() < toLength) && i < lines.length) {
            String line = lines[i++];
            // A blank line "\n" has kind '\n', so it falls through to the context branch with
            // content "\n". withLineEnd makes every stored line end in a single "\n": "x\r\n"
            // becomes "x\n", and a last line "x" becomes "x\n".
            String content = withLineEnd(line.isEmpty() ? "" : line.substring(1));
            char kind = line.isEmpty() ? ' ' : line.charAt(0);
            // A "\ No newline at end of file" marker counts for neither side.
            if (kind == '\\') {
                continue;
            } else if (kind == '-') {
                fromLines.add(content);
                file.linesRemoved++;
            } else if (kind == '+') {
                toLines.add(content);
                file.linesAdded++;
            } else {
                fromLines.add(content);
                toLines.add(content);
            }
        }
        // Throws when either side ends up with more or fewer lines than its header declared. For
        // example, "-1,1 +1,2" followed by "-a" and "-b" ends with two old lines.
        if (fromLines.size() != fromLength || toLines.size() != toLength) {
            throw new PatchException("A hunk of " + file.getPath() + " is cut short");
        }
        // The loop stops as soon as both counts are met, so a "\" marker right after the last hunk
        // line is consumed here.
        if (i < lines.length && lines[i].startsWith("\\")) {
            i++;
        }
        // Header starts are 1-based and Section's are 0-based; a start of 0, as in "-0,0" for a
        // new file, stays 0 instead of becoming -1.
        Section section = new Section(Math.max(fromStart - 1, 0), fromLength, Math.max(toStart - 1, 0), toLength);
        file.getSectionViews().add(new SectionView(section, fromLines, toLines));
        return i;
    }

    /**
     * Removes one trailing "\r\n" or "\n", nothing more.
     */
    private static String chomp(String line) {
        return line.endsWith("\r\n") ? line.substring(0, line.length() - 2)
                : line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
    }

    private static String withLineEnd(String line) {
        return line.endsWith("\n") ? chomp(line) + "\n" : line + "\n";
    }

    /** The path of a ---/+++ header, without its date or revision. */
    private static String headerPath(String header) {
        // "x.txt\t<timestamp>" and "x.txt (revision 12)" both become "x.txt"; a " (" at position 0
        // is not cut.
        int tab = header.indexOf('\t');
        String path = (tab >= 0 ? header.substring(0, tab) : header).trim();
        int paren = path.indexOf(" (");
        return paren > 0 ? path.substring(0, paren) : path;
    }

    private static String stripPrefix(String path) {
        // Removes one Git prefix: "b/src/A.java" becomes "src/A.java".
        return path.startsWith("a/") || path.startsWith("b/") ? path.substring(2) : path;
    }
}
