/*
 * A review source whose file revisions come from uploaded patch files instead of a repository.
 * File text is rebuilt on request. If the patch names an anchor source and the from-side revision
 * records an anchored path and revision, the anchor's file is read and the parsed diff sections
 * are replayed over it. Otherwise only a diff made of a single section can be served. Per-instance
 * maps keep the parsed diff per revision id, the patch per revision and the anchor per revision,
 * so each lookup runs once for the life of this object. History, search, branch and ordering
 * queries get fixed null or false answers.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;
import com.evbevex.crucible.revision.diff.parser.DiffSectionViewsParser;
import com.evbevex.crucible.revision.diff.parser.Parser;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.managers.EncodedContentProvider;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.Utf16ERandomAccessIoStream;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PatchSource extends Source {

    private static final Logger log = Logs.loggerFor(PatchSource.class);

    private final EffectiveUserProvider effectiveUserProvider;
    private final SourceFactory sourceFactory;
    private final PatchManager patchManager;

    /**
     * Keyed by revision id, while the two maps below are keyed by the revision object, so their
     * hits depend on CrucibleRevision equality. All three are plain HashMaps with no locking and
     * no eviction.
     */
    private Map<Integer, DiffSectionViewsParser> patchDiffCache = new HashMap<Integer, DiffSectionViewsParser>();
    /**
     * May hold null values for revisions with no usable anchor; getFileAnchor tests containsKey,
     * so a failed lookup is also remembered.
     */
    private Map<CrucibleRevision, CrucibleRevision> anchoredRevisions = new HashMap<CrucibleRevision, CrucibleRevision>();
    /**
     * Null patches are stored too, so a revision with no patch is not looked up again.
     */
    private Map<CrucibleRevision, Patch> filePatchCache = new HashMap<CrucibleRevision, Patch>();

    public PatchSource(String sourceName, ContentManager contentManager, NotificationManager notificationManager,
                       CommentManager commentManager, EncodedContentProvider encodedContentProvider,
                       EffectiveUserProvider effectiveUserProvider, SourceFactory sourceFactory,
                       PatchManager patchManager) {
        super(sourceName, contentManager, notificationManager, commentManager, encodedContentProvider);
        this.sourceFactory = sourceFactory;
        this.effectiveUserProvider = effectiveUserProvider;
        this.patchManager = patchManager;
    }

    @Override
    public boolean isAvailableGivenLicense(LicenseInfo license) {
        // The source is offered only when the license reports Crucible.
        return license.isCrucible();
    }

    public DiffSectionViewsParser getDiff(FileRevisionExtraInfo frx) {
        return getDiff(frx.getFileRevision());
    }

    public DiffSectionViewsParser getDiff(CrucibleRevision crucibleRevision) {
        // The parser, with syntax highlighting picked from the file name, is built on the first
        // request for an id and reused afterwards.
        if (!patchDiffCache.containsKey(crucibleRevision.getId())) {
            Patch patch = findPatch(crucibleRevision);
            SyntaxDefinition syntaxDefinition = AppConfig.getsConfig().getSyntaxDefinitions().getSyntaxDefinitionForFile(crucibleRevision.getFileName());
            patchDiffCache.put(crucibleRevision.getId(), Parser.createDiffSectionViewsParser(crucibleRevision, patch, syntaxDefinition));
        }
        return patchDiffCache.get(crucibleRevision.getId());
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public boolean isAnySuccessorRevisions(CrucibleRevision fr) {
        return false;
    }

    @Override
    public String getLatestRevIdent(CrucibleRevision fr) {
        return fr.getRevision();
    }

    @Override
    public String getChangeSetId(CrucibleRevision crucibleRevision) {
        Patch p = findPatch(crucibleRevision);
        return p == null ? null : p.getId().toString();
    }

    @Override
    public HunkList getHunkList(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception {
        // If we don't have full versions of the anchor and TO file then we must display
        // the patch diff.  Bail out if we cant use the patch diff.
        if (!hasFullContent(fromFr) || !hasFullContent(toFr)) {
            // Without full text on both sides, the patch hunks are the only text available. Each
            // side's diff must then consist of exactly one section. For example, a revision whose
            // diff has two hunks returns null, meaning no hunk list.
            DiffSectionViewsParser diff = getDiff(toFr);
            List<SectionView> sects = diff.getSectionViews(-1);
            if (sects.size() != 1) {
                return null;
            }

            diff = getDiff(fromFr);
            sects = diff.getSectionViews(-1);
            if (sects.size() != 1) {
                return null;
            }
        }
        // Reached when both sides have full content, or when both diffs are single-section.
        return super.getHunkList(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
    }

    @Override
    public DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception {
        // Only the to side decides whether a full-content diff is tried. A PatchException, such as
        // anchor text that does not match the patch, is logged at debug level, and the code drops
        // to the patch-only view below.
        if (hasFullContent(toFr)) {
            try {
                return super.getDiffPrinter(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
            } catch (PatchException e) {
                log.debug("Failed to get content for anchored patch", e);
                // Fall through
            }
        }
        // Prints the patch's own sections with the requested context. With no from revision, the
        // from fields of DiffInfo are null.
        return new DiffPrinter(
                new ArrayList<SectionView>(getDiff(toFr).getSectionViews(context)),
                new DiffInfo(
                        getName(),
                        fromFr == null ? null : fromFr.getFileName(),
                        fromFr == null ? null : fromFr.getPath(),
                        fromFr == null ? null : fromFr.getRevision(),
                        toFr.getPath(),
                        toFr.getRevision()),
                diffOpts);
    }

    public boolean hasFullContent(CrucibleRevision rev) throws IOException {
        // An added file's whole text is in the patch, so it counts as full content even without an
        // anchor. The anchor test goes through the cached getFileAnchor lookup.
        return isAnchoredFRX(rev) || rev.isAdded();
    }

    public boolean isAnchoredFRX(CrucibleRevision fr) throws IOException {
        return getFileAnchor(contentManager, fr) != null;
    }

    public Blame getBlame(CrucibleRevision toRevision, int lineCount) throws Exception {
        // No blame data is produced for patch revisions.
        return null;
    }

    /**
     * Apply the sections in the parsed diff to the known content.  This is done by reading the known content in,
     * writing it out, and applying the patches along the way.
     *
     * @param knownContent The content to patch.
     * @param diff         The parsed diff
     * @param disposer     The disposer to register this context with
     * @return A an {@link com.evbevex.fisheye.io.IndexedLineReader} of the patched content
     * @throws IOException      Something went wrong
     * @throws PatchException   Badly, the patch didn't apply
     */
    private IndexedLineReader applyPatchDiff(IndexedLineReader knownContent, DiffSectionViewsParser diff, Disposer disposer) throws IOException, PatchException {
        // The temp file belongs to the disposer, which also gets the reader built from it, so both
        // are released together.
        File tmpFile = disposer.newDisposedTmpFile();
        Writer out = null;
        try {
            // Written as UTF-16LE so that it can be read back through Utf16ERandomAccessIoStream
            // below.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), Utf16ERandomAccessIoStream.UTF_16LE));
            // Running sum of fromLength minus toLength over earlier sections. It maps to-side line
            // numbers back to known-content line numbers.
            int toOffset = 0;
            for (SectionView diffSectionView : diff.getSectionViews(-1)) {
                Section section = diffSectionView.getSection();

                int catchUpLine = section.getFromStart() != 0 ? section.getFromStart() : section.getToStart() + toOffset;
                // Copies unchanged lines until the reader reaches the section start, stopping
                // early at end of input. No separator is added, so lines keep whatever endings the
                // reader returns.
                while (knownContent.getLineNumber() < catchUpLine) {
                    String line = knownContent.readline();
                    if (line == null) break;
                    out.write(line);
                }

                for (int i = 0; i < section.getFromLength(); i++) {
                    String repositoryLine = StringUtils.chomp(knownContent.readline());
                    String patchLine = StringUtils.chomp(diffSectionView.getFromLine(section.getFromStart() + i).toString());
                    if (repositoryLine == null || !repositoryLine.equals(patchLine)) {
                        throw new PatchException("Patch did not apply cleanly to FishEye repository at line " + (section.getFromStart() + i + 1));
                    }
                }

                // The section's to-lines go out in place of the consumed from-lines.
                out.write(diffSectionView.getToLines().toString());
                toOffset += section.getFromLength() - section.getToLength();
            }
            // Everything after the last section is copied unchanged.
            String line = knownContent.readline();
            while (line != null) {
                out.write(line);
                line = knownContent.readline();
            }
        } finally {
            // Closed in finally so the file is flushed even when a PatchException escapes. That
            // flush must happen before the file is reopened for reading.
            IOHelper.close(out);
        }

        BufferedRandomAccessInputStream ris = new BufferedRandomAccessInputStream(tmpFile);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(ris));
        disposer.add(reader);
        return reader;
    }

    /**
     * Retrieves the contents of the file for this revision. This is not cached, so every call to getFileContents
     * rebuilds the file content.
     *
     * @param fr       the file to retrieve from
     * @param kopts    keyword options passed on to the anchor source
     * @param disposer a disposer to attach the resulting {@link IndexedLineReader} to.
     * @return an {@link IndexedLineReader} of the file requested
     * @throws Exception if anything goes wrong
     */
    @Override
    public IndexedLineReader getFileContents(CrucibleRevision fr, String kopts, Disposer disposer) throws Exception {
        // Full content is read only from an anchored revision whose anchor source resolves and is
        // available. Any other case falls through to the patch-only path below.
        CrucibleRevision anchorRev = getFileAnchor(contentManager, fr);
        // Try to return the anchored content
        if (anchorRev != null) {
            Source anchorSource = getAnchoredSource(fr);
            if (anchorSource != null && anchorSource.isAvailable()) {
                PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(fr);
                // A from-side revision is the anchor file itself. A to-side revision is the anchor
                // file with this revision's diff applied, which throws PatchException if the hunks
                // do not match.
                if (patchRevision.isFrom) {
                    return anchorSource.getFileContents(anchorRev, kopts, disposer);
                } else {
                    IndexedLineReader anchorReader = anchorSource.getFileContents(anchorRev, kopts, disposer);
                    return applyPatchDiff(anchorReader, getDiff(fr), disposer);
                }
            }
        }
        // Unanchored - cannot return anything except what's in the diff :(
        DiffSectionViewsParser diff = getDiff(fr);
        // Without an anchor, only a diff with exactly one section can supply the text, for example
        // a new file whose whole content is a single hunk. That section's to-lines are what get
        // returned.
        List<SectionView> sects = diff.getSectionViews(-1);
        if (sects.size() != 1) {
            throw new PatchException("Could not get contents for file.");
        }
        File tmpFile = disposer.newDisposedTmpFile();
        SectionView view = sects.get(0);
        IOHelper.copyCharSequenceToFile(view.getToLines(), Utf16ERandomAccessIoStream.UTF_16LE, tmpFile);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(new BufferedRandomAccessInputStream(tmpFile)));
        disposer.add(reader);
        return reader;
    }

    /**
     * @param fr The patch revision to get an anchored source for
     * @return The anchor source
     */
    public Source getAnchoredSource(CrucibleRevision fr) {
        // Resolves the anchor through the revision's cached patch.
        return getAnchoredSource(findPatch(fr));
    }

    private Source getAnchoredSource(Patch p) {
        String anchorSource = p.getAnchorSource();
        // A null or empty anchor name means the patch is unanchored. Otherwise the name is
        // resolved through the factory for the current effective user.
        return Strings.isNullOrEmpty(anchorSource) ? null : sourceFactory.getSource(anchorSource, effectiveUserProvider.getEffectivePrincipal());
    }

    /**
     * For the given fileRevision, return (or lazily find) the special hidden anchor revision used to anchor this source against
     *
     * @param contentManager a manager of the source content, used to retrieve revision objects.
     * @param fr             the patch revision to find the anchor for
     * @return the revision in the anchor source that the from revision is anchored against
     */
    public CrucibleRevision getFileAnchor(ContentManager contentManager, CrucibleRevision fr) throws IOException {
        // The lookup always asks for the from-side anchor. Its result, null included, is cached
        // per revision.
        if (!anchoredRevisions.containsKey(fr)) {
            anchoredRevisions.put(fr, getRevisionAnchor(contentManager, fr, true, getAnchoredSource(findPatch(fr))));
        }
        return anchoredRevisions.get(fr);
    }

    public CrucibleRevision getRevisionAnchor(ContentManager contentManager, CrucibleRevision fr, boolean from,
                                              Source anchorSource) throws IOException {
        try {
            Patch p = findPatch(fr);
            if (from && p != null && anchorSource != null && anchorSource.isAvailable()) {
                DiffRevisionInfo dri = p.getDiffRevisionInfo(fr);
                final CrucibleRevision fromFr = dri == null ? null : p.getFromRevisionFromDRI(dri);
                //allow the anchor lookup to fail.
                if (fromFr == null)
                    return null;
                String anchorRevisionString = fromFr.getDetail("ANCHORED_REV");
                String anchorPath = fromFr.getDetail("ANCHORED_PATH");
                if (anchorRevisionString == null || anchorPath == null) {
                    return null;
                }
                CrucibleRevision anchorRevision = contentManager.getCrucibleRevision(anchorSource, anchorPath, anchorRevisionString);
                return anchorRevision;
            }
        } catch (NumberFormatException e) {
            // Invalid anchor revision
            return null;
        }
        return null;
    }

    /**
     * Validate the content of the anchor.  Apply the diff to the candidate anchor reader and if the diff does not
     * apply cleanly (chomped of newlines) then return false.
     *
     * @param anchorSource     The anchor source (svn, git etc.)
     * @param fr               The PATCH revision
     * @param candidateAnchor  The candidate anchor revision
     * @return True if the candidate anchor can be correctly patched to produce the patch file revision.
     */
    public boolean validateAnchorContent(Source anchorSource, CrucibleRevision fr, CrucibleRevision candidateAnchor) throws Exception {
        // Uses the calling thread's disposer, so the readers and temp files made here live as long
        // as that disposer does.
        Disposer disposer = Disposer.threadInstance();
        if (candidateAnchor != null) {
            IndexedLineReader anchorReader = anchorSource.getFileContents(candidateAnchor, "", disposer);
            IndexedLineReader indexedLineReader = null;
            try {
                // A clean patch application means the candidate is accepted. A PatchException is
                // logged and means it is rejected. Other exceptions propagate to the caller.
                indexedLineReader = applyPatchDiff(anchorReader, getDiff(fr), disposer);
            } catch (PatchException e) {
                log.debug("Anchor validation failed", e);
            }
            return indexedLineReader != null;
        }
        return false;
    }

    private Patch findPatch(CrucibleRevision fr) {
        // containsKey lets a null result from the patch manager be cached like any other.
        if (!filePatchCache.containsKey(fr)) {
            Patch p = patchManager.findPatch(fr);
            filePatchCache.put(fr, p);
        }
        return filePatchCache.get(fr);
    }

    /**
     * Gets the name of the anchored source as a display string.
     *
     * @param fr the revision attached to the patch
     * @return the name of the anchored source
     */
    public String getAnchoredSourceName(CrucibleRevision fr) {
        Patch p = findPatch(fr);
        // Returns the name exactly as stored on the patch, which getAnchoredSource treats as
        // unanchored when it is null or empty.
        return p.getAnchorSource();
    }

    @Override
    public void copyFile(CrucibleRevision revision, File file) throws Exception {
        Patch patch = findPatch(revision);
        if (patch != null) {
            UploadItem item = patch.getUploadItem();
            // Copies the upload item's stored file, as uploaded, to the target file.
            IOHelper.copy(item.getItemFile(), file);
            return;
        }
        throw new Exception("Could not get contents for file.");
    }


    @Override
    public Linker getLinker() {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    @Override
    public List<String> findAuthors(Path path) {
        return null;
    }

    @Override
    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    @Override
    public List<String> findBranches(Path path) {
        return null;
    }

    @Override
    public String getDefaultBranch() {
        return null;
    }

    @Override
    public boolean isAllowsBranchConstraint() {
        return false;
    }

    @Override
    public SearchManager getSearchManager() {
        return null;
    }

    @Override
    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        return null;
    }

    @Override
    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb) {
        return null;
    }

    @Override
    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) {
        return null;
    }

    @Override
    public boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        // Neither isAfter nor isBefore ever reports an order, so patch revisions are never ordered
        // against each other.
        return false;
    }

    @Override
    public boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        return false;
    }

    @Override
    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException {
        return false;
    }

    @Override
    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException {
        // Inserting revisions by position has no meaning here, so callers get a SourceException
        // instead of an index.
        throw new SourceException("getInsertIndex() method not supported");
    }

    @Override
    public boolean isFile(Path path) {
        return false;
    }

    @Override
    public boolean isDir(Path path) {
        return false;
    }

    @Override
    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences) {
        return null;
    }

    @Override
    public boolean isChangesetCapable() {
        return false;
    }

    @Override
    public boolean isSearchCapable() {
        return false;
    }

    @Override
    public boolean isStorable() {
        return false;
    }

    @Override
    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        // Resolves the revision by this source's name plus path and revision, and fails with
        // FileRevisionException when nothing matches.
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), path, revision);
        if (cruRev == null) {
            throw new FileRevisionException("Patch revision not found: " + path + " " + revision);
        }
        return getFileRevisionInfo(cruRev);
    }

    private FileRevisionInfo getFileRevisionInfo(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            Patch p = findPatch(cruRev);
            DiffRevisionInfo dri = p.getDiffRevisionInfo(cruRev);
            // A revision string ending in "F" marks the from side of the diff. Any other ending is
            // treated as the to side.
            boolean from = cruRev.getRevision().endsWith("F");
            final Pair<Integer, Integer> lines = getLinesAddedRemoved(cruRev);
            return makeFileRevisionInfo(p, dri, from, lines.getFirst(), lines.getSecond());
        } catch (IOException e) {
            throw new FileRevisionException(e);
        }
    }

    public static FileRevisionInfo makeFileRevisionInfo(Patch p, DiffRevisionInfo dri, boolean from, Integer linesAdded, Integer linesRemoved) {
        // The from side uses the diff's from path when there is one, as in a move, and otherwise
        // the diff's path.
        Path path = from && dri.getFromPath() != null ? dri.getFromPath() : dri.getPath();
        // Only a to-side revision with a named from revision gets a revision to diff against. Its
        // key uses the from path, falling back to the path.
        RevInfoKey diffRevision = !from && dri.getFromRevisionName() != null ? new RevInfoKey(MoreObjects.firstNonNull(dri.getFromPath(), dri.getPath()), dri.getFromRevisionName()) : null;
        // Author, date and comment come from the patch's upload item. The to side is displayed as
        // DiffRevisionInfo.getToRevisionName(1). Operation flags are set only on the to side, so a
        // from-side revision has all flags false, and a to-side MOVE sets only moved.
        return FileRevisionInfo.builder().
                setPath(path.getPath()).setRevision(new PatchRevision(p, dri, from).toString()).
                setRevisionDisplayName(from ? dri.getFromRevisionName() : DiffRevisionInfo.getToRevisionName(1)).
                setDiffRevision(diffRevision).setAuthor(p.getUploadItem().getUser().getUsername()).
                setCommitDate(p.getUploadItem().getCreateDate()).setCommitComment(p.getUploadItem().getDescription()).
                setBinary(false).setDirectory(false).setAnnotatable(true).
                setAdded(!from && dri.getOperationType() == DiffRevisionInfo.OperationType.ADDITION).
                setDeleted(!from && dri.getOperationType() == DiffRevisionInfo.OperationType.DELETION).
                setModified(!from && dri.getOperationType() == DiffRevisionInfo.OperationType.MODIFICATION).
                setMoved(!from && dri.getOperationType() == DiffRevisionInfo.OperationType.MOVE).
                setCopied(!from && dri.getOperationType() == DiffRevisionInfo.OperationType.COPY).
                setLinesAdded(linesAdded).setLinesRemoved(linesRemoved).
                setOversize(false).build();
    }

    public Pair<Integer, Integer> getLinesAddedRemoved(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            DiffSectionViewsParser diff = getDiff(cruRev);
            // Counts come from the cached parsed diff. A PatchException from parsing becomes a
            // FileRevisionException.
            return diff.getTotalLinesAddedRemoved();
        } catch (PatchException e) {
            throw new FileRevisionException(e);
        }
    }

    @Override
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {
        return null;
    }

    @Override
    public Charset getTextEncoding(CrucibleRevision fr) throws SourceException {
        // The charset is named by the upload item. Charset.forName throws for a name that is
        // unknown or unsupported.
        return Charset.forName(fr.getUploadItem().getCharset());
    }

    @Override
    public String getDisplayName() {
        // The active patches are iterated three times, for the count and for the first and last
        // elements.
        Iterable<Patch> patchesForSource = patchManager.getActivePatchesForSource(getName());
        int patchCount = Iterables.size(patchesForSource);
        // With no active patches, a warning is logged and a plain fallback label is returned.
        if (patchCount == 0) {
            log.warn("Found no patches for patch source " + getName());
            return "Patch"; // We shouldn't be here.
        }
        Patch first = Iterables.getFirst(patchesForSource, null);
        Patch last = Iterables.getLast(patchesForSource, null);
        // Combines the first patch's file name, the age of the last upload and, when there are
        // several patches, a count. For example, three patches give "name (age ago) - 3
        // iterations", and a single patch has no count suffix.
        String firstPatchName = first.getUploadItem().getOriginalName();
        String lastPatchAge = " (" + DateHelper.age(last.getUploadItem().getCreateDateTime(), new Date().getTime()) + " ago)";
        String patchCountDesc = patchCount > 1 ? " - " + patchCount + " iterations" : "";
        return firstPatchName + lastPatchAge + patchCountDesc;
    }
}
