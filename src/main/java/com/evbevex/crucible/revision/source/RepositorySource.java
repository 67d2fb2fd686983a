/*
 * Adapts one acquired repository to the review Source abstraction, so reviews can read file
 * revisions, changesets, contents, branches, authors and history from it. Nearly every lookup goes
 * through getRepoEngine().getRevisionCache(), and DbException is rethrown as SourceException,
 * FileRevisionException or RuntimeException, depending on the method. The isBefore and isAfter
 * checks compare cache revision IDs. isOnAncestryLine and getInsertIndex build on them to place
 * revisions within an ordered list of existing ones. Many methods dereference the engine without a
 * null check, so they need the repository to be acquired and its engine present.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.crucible.explorers.RepositoryChangelogExplorer;
import com.atlassian.crucible.explorers.RepositoryFileHistoryExplorer;
import com.atlassian.crucible.explorers.RepositoryRepositoryExplorer;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.ChangesetReviewState;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.managers.EncodedContentProvider;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.NotClause;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.search.query.ReviewClause;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Binds a named review source to an AcquiredRepository, which supplies its handle, engine,
 * authorization and unavailability reason.
 */
public class RepositorySource extends Source {
    /**
     * Sole link to the repository; the handle and engine are fetched from it on every call rather
     * than cached here.
     */
    private final AcquiredRepository acquiredRepository;
    /**
     * Used only to build the changelog explorer in getChangelogExplorer.
     */
    private CommitterUserMappingManager committerUserMappingManager;

    public RepositorySource(String sourceName,
                            AcquiredRepository acquiredRepository,
                            ContentManager contentManager,
                            NotificationManager notificationManager,
                            CommentManager commentManager,
                            EncodedContentProvider encodedContentProvider,
                            CommitterUserMappingManager committerUserMappingManager) {
        super(sourceName, contentManager, notificationManager, commentManager, encodedContentProvider);
        this.committerUserMappingManager = committerUserMappingManager;
        this.acquiredRepository = acquiredRepository;
        // The inherited reason is captured once here; it becomes the message of the exceptions
        // thrown when isAvailable is false.
        reason = acquiredRepository.getReason();
    }

    @Override
    public boolean isAvailableGivenLicense(LicenseInfo license) {
        // Both a repository handle and either a FishEye or a Crucible license are required; a
        // missing handle makes the source unavailable under any license.
        return acquiredRepository.getHandle() != null && (license.isFishEye() || license.isCrucible());
    }

    @Override
    public boolean isAuthorized() {
        return acquiredRepository.isAuthorized();
    }

    @Override
    public boolean isAvailable() {
        // A non-null engine is not enough on its own; the engine must also report a non-null
        // status.
        return getRepoEngine() != null && getRepoEngine().getStatus() != null;
    }

    @Nullable
    public RepositoryHandle getRepositoryHandle() {
        return acquiredRepository.getHandle();
    }

    @Nullable
    public RepositoryEngine getRepoEngine() {
        return acquiredRepository.getEngine();
    }

    public int comparePathCongruence(CrucibleRevision dfr1, CrucibleRevision dfr2) {
        // When the base comparison finds the paths congruent (0), the tie is broken by branch.
        // Otherwise the path result is returned unchanged.
        int path = super.comparePathCongruence(dfr1, dfr2);
        if (path == 0) {
            return compareBranch(dfr1, dfr2);
        } else
            return path;
    }

    /**
     * Orders two revisions by the branch of their repository revisions, and a null branch sorts
     * first. For example, fr1 with no branch and fr2 on a named branch gives -1. Any exception,
     * including a lookup that returns null for only one side, is logged and yields 0, so the pair
     * is treated as equal.
     */
    private int compareBranch(CrucibleRevision dfr1, CrucibleRevision dfr2) {
        try {
            FileRevision fr1 = getFeFileRevision(dfr1);
            FileRevision fr2 = getFeFileRevision(dfr2);
            // This reference check also returns 0 when both lookups return null, before any branch
            // is dereferenced.
            if (fr1 == fr2)    // repository revisions could be the same
                return 0;

            if (fr1.getBranch() != null && fr2.getBranch() != null)
                return fr1.getBranch().compareTo(fr2.getBranch());
            else if (fr1.getBranch() == null && fr2.getBranch() == null)
                return 0;
            else
                return fr1.getBranch() == null ? -1 : 1;
        } catch (Exception e) {
            Logs.APP_LOG.error("Unable to retrieve FileRevision", e);
            return 0;
        }
    }

    public Charset getTextEncoding(CrucibleRevision cruRev) throws SourceException {
        // The lookup is guarded by isAvailable. When the repository is not available, the stored
        // reason is logged and thrown instead of querying the cache.
        if (isAvailable()) {
            try {
                Charset charset = getRepoEngine().getRevisionCache().getTextEncoding(cruRev.getRevInfoKey());
                return charset;
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting charset", e);
                throw new SourceException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting charset " + getReason());
            throw new SourceException(getReason());
        }
    }

    public String getDisplayName() {
        RepositoryHandle repositoryHandle = getRepositoryHandle();
        return repositoryHandle != null ? repositoryHandle.getDisplayName() : getName();
    }

    /**
     * Walks back from revInfoKey through the cache and returns the ancestor key the predicate
     * picks. There is no availability check here, so the engine must be present.
     */
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {
        try {
            return getRepoEngine().getRevisionCache().searchAncestors(revInfoKey, predicate);
        } catch (DbException e) {
            Logs.APP_LOG.error("Unexpected problem while searching predecessors of " + revInfoKey, e);
            throw new FileRevisionException(e);
        }
    }

    private FileRevision getFeFileRevision(CrucibleRevision crucibleRevision) throws FileRevisionException {
        return getFeFileRevision(crucibleRevision.getRevInfoKey());
    }

    /**
     * Returns null when the cache has no revision for the key; callers such as
     * getFileRevision(String, String) and getFileContents turn that null into an exception.
     */
    public FileRevision getFeFileRevision(RevInfoKey key) throws FileRevisionException {
        if (isAvailable()) {
            try {
                FileRevision feFileRevision = getRepoEngine().getRevisionCache().getFileRevision(key);
                return feFileRevision;
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting fe revision", e);
                throw new FileRevisionException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting fe revision " + getReason());
            throw new FileRevisionException(getReason());
        }
    }

    /**
     * Yields null when the revision is unknown to the cache. Lookup failures are logged and
     * rethrown as SourceException.
     */
    public String getChangeSetId(CrucibleRevision crucibleRevision) throws SourceException {
        try {
            FileRevision fr = getFeFileRevision(crucibleRevision);
            return fr == null ? null : fr.getChangeSetId();
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Exception", e);
            throw new SourceException("Error getting changeset for revision.", e);
        }
    }

    /**
     * Returns null for an unknown csid. The size limit counts file revisions, not bytes: with a
     * limit of 1000, a changeset of 1001 revisions throws unless noSizeCheck is true.
     */
    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) throws SourceException, ChangeSetContentTooLargeException {
        try {
            ChangeSet cs = getRepoEngine().getRevisionCache().getChangeSet(csid);
            if (cs == null) return null;
            final List<? extends FileRevision> fileRevisions = cs.getFileRevisions();
            if (!noSizeCheck && fileRevisions.size() > CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT) {
                throw new ChangeSetContentTooLargeException(CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT);
            }
            // The copy turns the List<? extends FileRevision> into the List<FileRevision> that
            // createCrucibleFileRevisions accepts.
            List<FileRevision> changesetRevs = new ArrayList<FileRevision>(fileRevisions);
            List<CrucibleRevision> crucRevs = createCrucibleFileRevisions(changesetRevs);

            return new CrucibleChangeSet(csid, cs.getDisplayId(), crucRevs,
                    cs.getComment(), cs.getDateValue(), cs.getAuthor(), this);
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }

    /**
     * Reads the revision count from the changeset itself without building review revisions, and
     * returns 0 for an unknown csid.
     */
    public int getChangeSetRevisionCount(String csid) throws SourceException {
        try {
            ChangeSet cs = getRepoEngine().getRevisionCache().getChangeSet(csid);
            if (cs == null) return 0;
            return cs.getRevisionInfosCount();
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }

    public boolean existsChangeSet(String csid) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().existsChangeSet(csid);
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }


    public boolean isAfter(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        return isBeforeAfter(thisRevIdent, thatRevIdent, false);
    }

    public boolean isBefore(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        return isBeforeAfter(thisRevIdent, thatRevIdent, true);
    }

    /**
     * Resolves both keys to cached revisions and compares their internal revision IDs. A key
     * missing from the cache raises NullPointerException carrying the key and repository name; it
     * is not wrapped in SourceException.
     */
    private boolean isBeforeAfter(RevInfoKey thisRevKey, RevInfoKey thatRevKey, boolean before) throws SourceException {
        try {
            FileRevision thisRev = getRepoEngine().getRevisionCache().getFileRevision(thisRevKey);
            FileRevision thatRev = getRepoEngine().getRevisionCache().getFileRevision(thatRevKey);
            if (thisRev == null) throw new NullPointerException("Couldn't find this revision with key " + thisRevKey + " in repository " + getRepoEngine().getName());
            if (thatRev == null) throw new NullPointerException("Couldn't find that revision with key " + thatRevKey + " in repository " + getRepoEngine().getName());

            // compared by rev id
            return before ? getRepoEngine().getRevisionCache().isBefore(thisRev.getRevID(), thatRev.getRevID()) :
                    getRepoEngine().getRevisionCache().isAfter(thisRev.getRevID(), thatRev.getRevID());
        } catch (DbException e) {
            throw new SourceException("Error comparing revisions " + thisRevKey + " and " + thatRevKey, e);
        }
    }

    /**
     * Decides whether from and to both fit the line traced by existingRevisions, which are read in
     * order, oldest first. The list must share a path with from or to, otherwise the result is
     * false; this also covers an empty list before get(0) is reached. to must be non-null, while a
     * null from counts as on the line. Example: existing [r2, r5], from r3 and to r7 gives true,
     * because r3 lies between r2 and r5 and r7 lies after r5.
     */
    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException {
        boolean sharePath = false;
        for (CrucibleRevision rev : existingRevisions) {
            Path revPath = rev.getFePath();
            Path fromPath = (from == null) ? null : from.getFePath();
            Path toPath = (to == null) ? null : to.getFePath();
            // only do the ancestry comparison if from/to actually share a path
            if (revPath.equals(fromPath) || revPath.equals(toPath)) {
                sharePath = true;
                break;
            }
        }

        if (!sharePath)
            return false;

        // A from with the same id as to is treated as already placed, so only to needs checking.
        boolean fromIsOnLine = (from == null) || from.getId().equals(to.getId());
        boolean toIsOnLine = false;

        // A revision that is older than the first existing entry, or equal to it, also counts as
        // on the line.
        CrucibleRevision current = existingRevisions.get(0);
        if (from != null) {
            fromIsOnLine |= (current.getId().equals(from.getId()) || isBefore(from.getRevInfoKey(), current.getRevInfoKey()));
        }
        toIsOnLine |= (current.getId().equals(to.getId()) || isBefore(to.getRevInfoKey(), current.getRevInfoKey()));

        // The loop stops as soon as both flags are set, which saves repository comparisons for the
        // remaining entries.
        for (int i = 0; i < existingRevisions.size() && !(toIsOnLine && fromIsOnLine); i++) {
            current = existingRevisions.get(i);
            // For the last entry, anything after it counts as on the line. For every other entry,
            // the revision must fall strictly between it and the next one; && binds tighter than
            // ||, so an id match alone is also enough.
            if (existingRevisions.size() <= i + 1) {
                if (from != null) {
                    fromIsOnLine |= (current.getId().equals(from.getId()) || isAfter(from.getRevInfoKey(), current.getRevInfoKey()));
                }
                toIsOnLine |= (current.getId().equals(to.getId()) || isAfter(to.getRevInfoKey(), current.getRevInfoKey()));
            } else {
                CrucibleRevision next = existingRevisions.get(i + 1);
                if (from != null) {
                    fromIsOnLine |= (current.getId().equals(from.getId()) || isAfter(from.getRevInfoKey(), current.getRevInfoKey()) && isBefore(from.getRevInfoKey(), next.getRevInfoKey()));
                }
                toIsOnLine |= (current.getId().equals(to.getId()) || isAfter(to.getRevInfoKey(), current.getRevInfoKey()) && isBefore(to.getRevInfoKey(), next.getRevInfoKey()));
            }
        }

        return fromIsOnLine && toIsOnLine;
    }

    /**
     * Returns the index at which fr belongs in existingRevisions, or -1 when fr, or a revision
     * with the same RevInfoKey, is already present. The walk stops at the first entry that fr
     * precedes, or at knownMax, so fr is never placed past knownMax. Example: [r2, r5, r8] with fr
     * r3 gives 1; with fr r9 and knownMax r5 it also gives 1.
     */
    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException {
        validateRevisionSource(fr);
        if (!existingRevisions.contains(fr)) {
            boolean needsAdd = true;
            int i = 0;
            for (CrucibleRevision currentRev : existingRevisions) {
                validateRevisionSource(currentRev);
                if (isBefore(fr.getRevInfoKey(), currentRev.getRevInfoKey()) || currentRev.equals(knownMax)) { // we've gone too far!
                    break;
                }
                // Checked after the ordering test, so an equal key found before the stopping point
                // suppresses the insert.
                if (fr.getRevInfoKey().equals(currentRev.getRevInfoKey())) {
                    needsAdd = false;
                    break;
                }
                i++;
            }
            if (needsAdd) return i;
            else return -1;
        } else return -1;

    }

    public boolean isFile(Path path) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isFile(path);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + path, e);
        }
    }

    public boolean isDir(Path path) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isDir(path);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + path, e);
        }
    }

    /**
     * The explorer's constructor can throw DbException, which is rethrown unchecked.
     */
    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences) {
        try {
            return new RepositoryRepositoryExplorer(contentManager, this, getRepoEngine(), lpath, wbSpec, userPreferences);
        } catch (DbException e) {
            throw new RuntimeException("Error creating repository explorer", e);
        }
    }

    /**
     * This source, together with isSearchCapable and isStorable below, unconditionally reports
     * changeset, search and storage support.
     */
    public boolean isChangesetCapable() {
        return true;
    }

    public boolean isSearchCapable() {
        return true;
    }

    public boolean isStorable() {
        return true;
    }

    /**
     * Turns the null from getFeFileRevision into an exception, so getFileRevisionInfo(String,
     * String) never works on a missing revision.
     */
    private FileRevision getFileRevision(String path, String revision) throws FileRevisionException {
        FileRevision fr = getFeFileRevision(new RevInfoKey(new Path(path), revision));
        if (fr == null)
            throw new FileRevisionException("Can't find revision for " + path + " " + revision);
        return fr;
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        return getFileRevisionInfo(getFileRevision(path, revision));
    }

    /**
     * Fills path, revision and display name from the repository revision, and adds a link produced
     * by the engine, so a non-null engine is required.
     */
    public FileRevisionInfo getFileRevisionInfo(FileRevision fr) {
        return FileRevisionInfo.builder().setPath(fr.getPath().getPath()).setRevision(fr.getRevision()).setRevisionDisplayName(fr.getDisplayRevision())
                .fromFileRevision(fr).setRevisionLink(getRepoEngine().getLink(fr.getRevInfoKey())).build();
    }

    /**
     * Converts each repository revision to a FileRevisionInfo in list order, then asks the content
     * manager to create the review revisions in one call.
     */
    private List<CrucibleRevision> createCrucibleFileRevisions(List<FileRevision> ffrs) {
        List<FileRevisionInfo> fris = new ArrayList<FileRevisionInfo>(ffrs.size());

        for (FileRevision fr : ffrs)
            fris.add(getFileRevisionInfo(fr));

        return contentManager.makeCrucibleRevisions(this, fris);
    }

    /**
     * Info on an ancestor of the current revision.
     */
    public static class AncestorAnnotationDO {
        /**
         * Nullable Integer id copied from CrucibleRevision.getId() by the second constructor.
         */
        private final Integer crucibleRevisionId;
        private final String revision;
        private final String authorName;
        private final Date commitDate;
        private final boolean currentlySelected;
        /**
         * Stored by reference as passed in. getReviewsString iterates it, so it must be non-null
         * there.
         */
        private final List<Review> otherReviews;
        private final String revisionDisplayName;

        public AncestorAnnotationDO(Integer crucibleRevisionId,
                                    String revision,
                                    String revisionDisplayName,
                                    String authorName,
                                    Date commitDate,
                                    boolean currentlySelected,
                                    List<Review> otherReviews) {
            this.crucibleRevisionId = crucibleRevisionId;
            this.revision = revision;
            this.revisionDisplayName = revisionDisplayName;
            this.authorName = authorName;
            this.commitDate = commitDate;
            this.currentlySelected = currentlySelected;
            this.otherReviews = otherReviews;
        }

        /**
         * Copies the id, revision, display name, author and commit date from the review revision.
         * Only the selection flag and the review list come from the caller.
         */
        public AncestorAnnotationDO(CrucibleRevision crucibleRevision,
                                    boolean currentlySelected,
                                    List<Review> reviews) {
            this.crucibleRevisionId = crucibleRevision.getId();
            this.revision = crucibleRevision.getRevision();
            this.revisionDisplayName = crucibleRevision.getRevisionDisplayName();
            this.authorName = crucibleRevision.getAuthorName();
            this.commitDate = crucibleRevision.getCommitDate();
            this.currentlySelected = currentlySelected;
            this.otherReviews = reviews;
        }

        public Integer getCrucibleRevisionId() {
            return crucibleRevisionId;
        }

        public String getRevision() {
            return revision;
        }

        public String getRevisionDisplayName() {
            return revisionDisplayName;
        }

        public String getAuthorName() {
            return authorName;
        }

        public Date getCommitDate() {
            return commitDate;
        }

        public boolean isCurrentlySelected() {
            return currentlySelected;
        }

        public List<Review> getReviews() {
            return otherReviews;
        }

        /**
         * Joins the reviews' perma ids with single spaces and no separator at either end. Reviews
         * A and B give "A B"; an empty list gives "".
         */
        public String getReviewsString() {
            StringBuffer buf = new StringBuffer();
            String sep = "";
            for (Review r : otherReviews) {
                buf.append(sep).append(r.getPermaId());
                sep = " ";
            }
            return buf.toString();
        }
    }

    /**
     * Compares the latest revision string with this revision's own. getLatestRevIdent falls back
     * to the current revision on failure, so failures report no successors.
     */
    public boolean isAnySuccessorRevisions(CrucibleRevision currentRevision) {
        return !getLatestRevIdent(currentRevision).equals(currentRevision.getRevision());
    }

    /**
     * Follows the cache from the current revision ID to its last successor and returns that
     * revision string. When there is no engine, the revision is not cached, or a DbException or
     * FileRevisionException occurs, the current revision is returned instead, after logging.
     */
    public String getLatestRevIdent(CrucibleRevision currentRevision) {
        RepositoryEngine repEngine = getRepoEngine();
        try {
            if (repEngine != null) {
                final RevisionCache<?> revCache = repEngine.getRevisionCache();
                FileRevision current = getFeFileRevision(currentRevision);
                if (current == null) {
                    Logs.APP_LOG.warn("FishEye Revision for " + currentRevision.toString() + " is not available");
                    return currentRevision.getRevision();
                }
                int last = revCache.findLastSuccessor(current.getRevID());
                Logs.APP_LOG.debug("last revid:" + last + " currentRevIdent:" + currentRevision.getRevision());
                return revCache.getFileRevision(last).getRevision();
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Database error while getting latest revision. ", e);
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Problem finding own revision.", e);
        }
        return currentRevision.getRevision();
    }

    /**
     * Same successor walk as getLatestRevIdent, but it returns the key of the last successor and
     * falls back to the current key.
     */
    public RevInfoKey getLatestRevInfoKey(CrucibleRevision currentRevision) {
        RepositoryEngine repEngine = getRepoEngine();
        try {
            if (repEngine != null) {
                final RevisionCache<?> revCache = repEngine.getRevisionCache();
                FileRevision current = getFeFileRevision(currentRevision);
                if (current == null) {
                    Logs.APP_LOG.warn("FishEye Revision for " + currentRevision.toString() + " is not available");
                    return currentRevision.getRevInfoKey();
                }
                int last = revCache.findLastSuccessor(current.getRevID());
                Logs.APP_LOG.debug("last revid:" + last + " currentRevIdent:" + currentRevision.getRevision());
                return revCache.getFileRevision(last).getRevInfoKey();
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Database error while getting latest revision. ", e);
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Problem finding own revision.", e);
        }
        return currentRevision.getRevInfoKey();
    }


    /**
     * A revision missing from the cache raises PathNotFoundException naming the repository and
     * key. Otherwise the cache decodes the revision to Unicode text, with kopts passed through.
     */
    public IndexedLineReader getFileContents(CrucibleRevision crucibleRevision, String kopts, Disposer disposer) throws Exception {
        RevisionCache<?> rc = getRepoEngine().getRevisionCache();
        FileRevision toRev = getFeFileRevision(crucibleRevision);
        if (toRev == null) {
            throw new PathNotFoundException("File not found while getting Contents ", getRepoEngine().getName(), crucibleRevision.getRevInfoKey());
        }
        return rc.getUnicodeTextRevision(toRev, kopts, null);
    }

    /**
     * Streams the revision's raw bytes into the file, replacing any existing content through
     * FileOutputStream. The finally block closes the stream even when the copy fails.
     */
    public void copyFile(CrucibleRevision crucibleRevision, File file) throws Exception {
        RevisionCache<?> rc = getRepoEngine().getRevisionCache();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            rc.getBinaryRevision(crucibleRevision.getRevInfoKey(), out);
        } finally {
            IOHelper.close(out);
        }
    }

    public Linker getLinker() {
        // Without a repository handle, the application's default linker is used instead of the
        // repository's configured one.
        return getRepositoryHandle() == null ? AppConfig.getsConfig().getDefaultLinker() : getRepositoryHandle().getCfg().getLinker();
    }

    /**
     * DbException is rethrown unchecked, and the same applies in findBranches.
     */
    public List<String> findAuthors(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findAuthors(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting authors", e);
        }
    }

    public boolean isAllowsAuthorConstraint() {
        return true;
    }

    public List<String> findBranches(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findBranches(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting branches", e);
        }
    }

    public Set<String> getAllBranches() {
        // Drops branches flagged as removed, maps the rest to names, and collects them into an
        // immutable set, which also removes duplicate names.
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(getRepoEngine().getRevisionCache().getBranches(), Branch.NOT_REMOVED), Branch.TO_NAME));
    }

    @Nullable
    public String getDefaultBranch() {
        // May be null, as the annotation states; the value comes straight from the cache.
        return getRepoEngine().getRevisionCache().getDefaultBranch();
    }

    public boolean isAllowsBranchConstraint() {
        return true;
    }

    public SearchManager getSearchManager() {
        return getRepoEngine().getSearchManager();
    }

    /**
     * Looks up a revision by internal cache revision ID rather than by path and revision string.
     */
    public FileRevision getFileRevision(int revId) {
        try {
            return getRepoEngine().getRevisionCache().getFileRevision(revId);
        } catch (DbException e) {
            throw new RuntimeException("Error getting revision " + revId, e);
        }
    }

    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        RevisionCache<?> cache = getRepoEngine().getRevisionCache();

        try {
            // Wraps the generic changelog explorer for the path and wayback spec, adding the
            // review and the committer-to-user mapping.
            return new RepositoryChangelogExplorer(this, new FisheyeChangelogExplorer(path, cache, wbSpec), review, committerUserMappingManager);
        } catch (DbException e) {
            throw new RuntimeException("Error creating change log explorer", e);
        }
    }

    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb) {
        try {
            // Only the key's path is used, so the explorer sees the full history of that path, not
            // the history up to the key's revision.
            FileHistory fh = getRepoEngine().getRevisionCache().getFullFileHistory(revInfoKey.getPath());
            return new RepositoryFileHistoryExplorer(new FisheyeFileHistoryExplorer(fh, wb));
        } catch (DbException e) {
            throw new RuntimeException("Error creating file history explorer", e);
        }
    }

    public String getDisplayRevision(String revision) {
        return getRepoEngine().getDisplayRevision(revision);
    }

    public Pair<Integer, Map<Path, Integer>> getRootPaths(Patch patch) throws DbException, IOException {
        return getRootPaths(patch, null);
    }

    /**
     * Finds where the patch's paths sit in the repository. The pair holds the number of strip
     * rounds applied and the root map the cache returned for the stripped paths. Added, moved,
     * copied and deleted revisions are ignored, and a patch with none left yields (0, empty map).
     * Example: if the first lookup finds nothing and the second finds roots, the result has a
     * strip count of 1.
     */
    public Pair<Integer, Map<Path, Integer>> getRootPaths(Patch patch, EggTimer eggTimer) throws DbException, IOException {
        Set<Path> patchPaths = new HashSet<Path>();
        for (CrucibleRevision fr : patch.getFileRevisions()) {
            if (!fr.isAdded() && !fr.isMoved() && !fr.isCopied() && !fr.isDeletion())
                patchPaths.add(fr.getFePath());
        }
        if (patchPaths.isEmpty()) {
            return Pair.newInstance(0, Collections.<Path, Integer>emptyMap());
        }

        RevisionCache<?> cache = getRepoEngine().getRevisionCache();

        Map<Path, Integer> roots = null;
        int stripCount = 0;
        while (roots == null || roots.size() == 0) {
            roots = cache.findPathRoots(patchPaths, eggTimer);
            // The timer is checked after each lookup and before stripping. An expired timer
            // returns the current roots, possibly empty, with the current strip count.
            if (eggTimer != null && eggTimer.isTimeExpired())
                break;
            if (roots.size() == 0) {
                stripCount++;
                Set<Path> tmpPatchPaths = new HashSet<Path>();
                for (Path path : patchPaths) {
                    // One root path is enough to stop, because stripping cannot go further. The
                    // result then holds the empty roots and the strips done so far.
                    if (path.isRoot()) {
                        // give up, nothing left to strip
                        return Pair.newInstance(stripCount, roots);
                    }
                    // Each path is replaced by its tail path for the next round, and the strip
                    // count has already been advanced.
                    tmpPatchPaths.add(path.getTailPath());
                }
                patchPaths = tmpPatchPaths;
            }
        }
        return Pair.newInstance(stripCount, roots);
    }


    /**
     * Runs two revision-count searches on the changeset: one for revisions in the review given by
     * permaid, in any state, and one for revisions not in it. Example: 3 revisions with 2 in the
     * review give counts 2 and 1, so PARTIAL. A changeset with no revisions in the review,
     * including an empty changeset, gives NONE.
     */
    public ChangesetReviewState getChangesetReviewState(String csid, String permaid) throws Exception {
        FishQuery inReviewQuery = new FishQuery();
        FishQuery notInReviewQuery = new FishQuery();
        ReturnClause rc = new ReturnClause();
        rc.addField(new ReturnClause.CountRevisionsField());
        inReviewQuery.setReturnClause(rc);
        // Both queries share one ReturnClause that counts revisions; only their where clauses
        // differ.
        notInReviewQuery.setReturnClause(rc);

        Clause cs = new CsidExactMatchClause(csid);
        Clause inReviewClause = new ReviewClause(true, false, permaid, EnumSet.allOf(StateManager.MetaState.class));
        AndClause and = new AndClause();
        and.addClause(cs);
        and.addClause(inReviewClause);
        inReviewQuery.setWhereClause(and);
        // Negates the same review clause, so the two queries split the changeset's revisions
        // between them.
        Clause notInReviewClause = new NotClause(inReviewClause);
        AndClause andNot = new AndClause();
        andNot.addClause(cs);
        andNot.addClause(notInReviewClause);
        notInReviewQuery.setWhereClause(andNot);

        SearchResults inReviewResults = acquiredRepository.getEngine().getSearchManager().runQuery(inReviewQuery, true);
        SearchResults notInReviewResults = acquiredRepository.getEngine().getSearchManager().runQuery(notInReviewQuery, true);

        int inReview = inReviewResults.getRevisionCount();
        int notInReview = notInReviewResults.getRevisionCount();

        // FULL needs at least one revision in the review and none outside it.
        if (inReview > 0 && notInReview == 0) {
            return ChangesetReviewState.FULL;
        } else if (inReview > 0 && notInReview > 0) {
            return ChangesetReviewState.PARTIAL;
        } else {
            return ChangesetReviewState.NONE;
        }
    }
}
