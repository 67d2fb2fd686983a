/*
 * Defines the abstract base for every place review revisions are read from. It keeps the source's
 * name and the managers its subclasses use. Subclasses supply the content and history operations,
 * and the concrete methods here build on them: groupFileRevisions orders each file's revisions
 * through getInsertIndex, and getHunkList and getDiffPrinter read whole files through
 * getFileContents before diffing. A subclass sets reason and exception to say why the source can't
 * be used; this class never sets them.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.managers.EncodedContentProvider;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the revisions of reviews come from: a repository, a patch or uploads. Sources are named; "PATCH:n" is
 * patch n, other names are repositories.
 */
public abstract class Source {
    private final String name;
    protected final ContentManager contentManager;
    protected final NotificationManager notificationManager;
    protected final CommentManager commentManager;
    protected final EncodedContentProvider encodedContentProvider;
    /** Why the source can't be used, null when it can. */
    protected String reason;
    /**
     * The failure behind reason, if a subclass recorded one; this class leaves it null.
     */
    protected Throwable exception;

    /**
     * The managers are kept as given, with no null checks; subclasses reach them through the
     * protected fields.
     */
    protected Source(String name, ContentManager contentManager, NotificationManager notificationManager,
                     CommentManager commentManager, EncodedContentProvider encodedContentProvider) {
        this.name = name;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.commentManager = commentManager;
        this.encodedContentProvider = encodedContentProvider;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public Throwable getException() {
        return exception;
    }

    public abstract boolean isAvailableGivenLicense(LicenseInfo license);

    public abstract boolean isAvailable();

    /**
     * Returns true unless a subclass overrides it; this class does no check of its own.
     */
    public boolean isAuthorized() {
        return true;
    }

    public abstract String getDisplayName();

    /**
     * @throws SourceException when the revision is not of this source
     */
    protected void validateRevisionSource(CrucibleRevision revision) throws SourceException {
        // A null source name on the revision never equals getName(), so that case throws too; the
        // message names the revision, its path and both sources.
        if (!getName().equals(revision.getSourceName())) {
            throw new SourceException("Revision " + revision.getRevision() + " of " + revision.getPath()
                    + " is of source " + revision.getSourceName() + ", not " + getName());
        }
    }

    /** Orders revisions of different files by path. */
    public int comparePathCongruence(CrucibleRevision dfr1, CrucibleRevision dfr2) {
        // Compares paths only, so two revisions of the same path give zero whatever their revision
        // numbers.
        return dfr1.getPath().compareTo(dfr2.getPath());
    }

    /**
     * @return the revisions grouped by path (in the order the paths come), each group in revision order
     */
    public List<Pair<Path, List<CrucibleRevision>>> groupFileRevisions(List<CrucibleRevision> revisions)
            throws SourceException {
        // LinkedHashMap keeps the paths in the order their first revision appears in the input,
        // which fixes the order of the result.
        Map<Path, List<CrucibleRevision>> groups = new LinkedHashMap<Path, List<CrucibleRevision>>();
        for (CrucibleRevision revision : revisions) {
            // Groups are keyed by getFePath(), so revisions whose Path values are equal share one
            // list.
            List<CrucibleRevision> group = groups.computeIfAbsent(revision.getFePath(), p -> new ArrayList<>());
            // The first revision of a path goes in at 0 without asking the subclass; later ones go
            // where getInsertIndex places them among those already grouped, with null as the known
            // maximum.
            int index = group.isEmpty() ? 0 : getInsertIndex(group, revision, null);
            // -1 marks a revision already in the group, so duplicates are dropped rather than
            // added twice.
            if (index >= 0) {
                group.add(index, revision);
            }
        }
        // Copies each group into a pair; the lists in the pairs are the same lists built above.
        List<Pair<Path, List<CrucibleRevision>>> result = new ArrayList<Pair<Path, List<CrucibleRevision>>>();
        for (Map.Entry<Path, List<CrucibleRevision>> group : groups.entrySet()) {
            result.add(Pair.newInstance(group.getKey(), group.getValue()));
        }
        return result;
    }

    /** The changed regions between two revisions of a review item, null when they can't be compared. */
    public HunkList getHunkList(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr,
                                CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context)
            throws Exception {
        // Diffs the full text of both sides as read by lines(); a null fromFr reads as an empty
        // file, so every line of toFr shows as added.
        return HunkList.diff(lines(fromFr, keywordOpts), lines(toFr, keywordOpts), diffOpts);
    }

    /** The diff of two revisions of a review item, each change with up to context lines around it. */
    public DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr,
                                      CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context)
            throws Exception {
        // Both sides are read into memory in full, since hunks index into them by line and subList
        // slices them below.
        List<String> from = lines(fromFr, keywordOpts);
        List<String> to = lines(toFr, keywordOpts);
        List<SectionView> views = new ArrayList<SectionView>();
        for (Hunk hunk : HunkList.diff(from, to, diffOpts).getHunks()) {
            int before = Math.min(Math.max(context, 0), hunk.getFrom());
            // Context after is capped by the old lines left past the hunk and never goes below 0:
            // with context 3, 5 old lines and a hunk at 1 spanning 2, after is min(3, 5-1-2) = 2.
            int after = Math.max(0, Math.min(Math.max(context, 0), from.size() - hunk.getFrom() - hunk.getFromCount()));
            Section section = new Section(hunk.getFrom() - before, hunk.getFromCount() + before + after,
                    hunk.getTo() - before, hunk.getToCount() + before + after);
            // Each view carries its section with the matching slices of old and new lines.
            views.add(new SectionView(section,
                    from.subList(section.getFromStart(), section.getFromStart() + section.getFromLength()),
                    to.subList(section.getToStart(), section.getToStart() + section.getToLength())));
        }
        // toFr is read without a null check, so it must be given; fromFr may be null, and then its
        // file name, path and revision go into the DiffInfo as null.
        return new DiffPrinter(views, new DiffInfo(getName(), fromFr == null ? null : fromFr.getFileName(),
                fromFr == null ? null : fromFr.getPath(), fromFr == null ? null : fromFr.getRevision(), toFr.getPath(),
                toFr.getRevision()), diffOpts);
    }

    /**
     * Reads a revision's lines through the subclass's getFileContents, stopping when readline
     * returns null; a null revision yields an empty list.
     */
    private List<String> lines(CrucibleRevision revision, String keywordOpts) throws Exception {
        List<String> lines = new ArrayList<String>();
        if (revision != null) {
            // The reader is not closed here; it is passed Disposer.threadInstance() as its
            // disposer.
            IndexedLineReader reader = getFileContents(revision, keywordOpts, Disposer.threadInstance());
            for (String line = reader.readline(); line != null; line = reader.readline()) {
                lines.add(line);
            }
        }
        return lines;
    }

    public abstract boolean isAnySuccessorRevisions(CrucibleRevision fr);

    public abstract String getLatestRevIdent(CrucibleRevision fr);

    public abstract String getChangeSetId(CrucibleRevision crucibleRevision) throws SourceException;

    /**
     * The one way the diff methods read content: lines() calls this with the caller's keywordOpts
     * as kopts.
     */
    public abstract IndexedLineReader getFileContents(CrucibleRevision fr, String kopts, Disposer disposer)
            throws Exception;

    public abstract void copyFile(CrucibleRevision revision, File file) throws Exception;

    public abstract Linker getLinker();

    public abstract List<String> findAuthors(Path path);

    public abstract boolean isAllowsAuthorConstraint();

    public abstract List<String> findBranches(Path path);

    public abstract String getDefaultBranch();

    public abstract boolean isAllowsBranchConstraint();

    public abstract SearchManager getSearchManager();

    public abstract ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review);

    public abstract FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb);

    public abstract CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck)
            throws SourceException, ChangeSetContentTooLargeException;

    public abstract boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) throws SourceException;

    public abstract boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) throws SourceException;

    public abstract boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from,
                                             CrucibleRevision to) throws SourceException;

    /**
     * @return where the revision goes among the revisions of its file (in revision order), -1 when it is there
     */
    public abstract int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr,
                                       CrucibleRevision knownMax) throws SourceException;

    public abstract boolean isFile(Path path) throws SourceException;

    public abstract boolean isDir(Path path) throws SourceException;

    public abstract RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec,
                                                             CookiePreferences userPreferences);

    public abstract boolean isChangesetCapable();

    public abstract boolean isSearchCapable();

    public abstract boolean isStorable();

    public abstract FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException;

    public abstract RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate)
            throws FileRevisionException;

    public abstract Charset getTextEncoding(CrucibleRevision fr) throws SourceException;
}
