/*
 * Converts Crucible and FishEye model objects (projects, changesets, file revisions, reviews and
 * review item revisions) into the SPI data objects that plugins consume, and builds the content
 * URLs those objects carry. User lookups and permission checks are passed to the injected
 * SPIUserUtils, and repository access goes through RepositoryManager and the handle's engine.
 * Changeset conversion returns lazy iterables that read the changeset's revisions again on every
 * iteration, so the cost falls on whoever iterates. Review item revisions get either a patch
 * download URL or a raw content URL, depending on whether their source is a patch; when the caller
 * does not say which, SourceFactory decides.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.impl.RepositoryDataFactory;
import com.atlassian.fisheye.spi.services.IllegalRepositoryStateException;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.perforce.P4ChangeSet;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Common utility functions for use by Crucible SPI implementations.
 */
@Component
@AvailableToPlugins
public class DefaultSPIUtils implements SPIUtils {
    /**
     * Supplies the web context path that prefixes every relative content URL built below.
     */
    private final RootConfig rootConfig;

    private final SourceFactory sourceFactory;
    private final SPIUserUtils spiUserUtils;
    private final RepositoryDataFactory repositoryDataFactory;
    private final PatchManager patchManager;
    private final RepositoryManager repositoryManager;

    @Autowired
    public DefaultSPIUtils(final RootConfig rootConfig,
                           final SourceFactory sourceFactory,
                           final SPIUserUtils spiUserUtils,
                           final PatchManager patchManager, final RepositoryManager repositoryManager) {
        this.rootConfig = rootConfig;
        this.sourceFactory = sourceFactory;
        this.spiUserUtils = spiUserUtils;
        this.patchManager = patchManager;
        this.repositoryManager = repositoryManager;
        // Built here rather than injected, so each instance of this class holds its own factory.
        repositoryDataFactory = new RepositoryDataFactory();
    }

    public RepositoryDataFE createRepositoryDataFEFrom(RepositoryHandle repositoryHandle) {
        return repositoryDataFactory.fromHandle(repositoryHandle);
    }

    public RepositoryHandle getRepositoryHandle(String repositoryName) {
        return repositoryManager.getRepository(repositoryName);
    }

    public ProjectData createProjectData(Project p) {
        // Defaults to loading the allowed reviewer users, the one field the two-argument overload
        // can skip.
        return createProjectData(p, true);
    }

    /**
     * When isGetAllUsers is false, allowedReviewerUsers is set to null instead of being looked up,
     * while allowed reviewer groups are always filled in. A project without a default moderator
     * yields a null moderator name. The permission scheme is read twice with no null check, so the
     * project must have one.
     */
    public ProjectData createProjectData(Project p, boolean isGetAllUsers) {
        return ProjectData.ProjectDataBuilder.builder()
                .setId(p.getId())
                .setName(p.getName())
                .setProjectKey(p.getProjKey())
                .setDefaultRepositoryName(p.getDefaultRepositoryName())
                .setPermissionSchemeId(p.getPermissionScheme().getId())
                .setPermissionSchemeName(p.getPermissionScheme().getName())
                .setStoreRevisions(p.isStoreRevisions())
                .setAllowReviewersToJoin(p.isAllowReviewersToJoin())
                .setDefaultDuration(p.getDefaultDuration())
                .setDefaultReviewerUsers(spiUserUtils.getNamesFromUsers(p.getDefaultReviewers()))
                .setDefaultReviewerGroups(p.getDefaultReviewerGroups().stream().map(GroupName::getName).collect(Collectors.toList()))
                .setDefaultModerator(p.getDefaultModerator() == null ? null : p.getDefaultModerator().getUsername())
                .setModeratorEnabled(p.isModeratorEnabled())
                .setAllowedReviewerUsers(isGetAllUsers ? ImmutableList.copyOf(spiUserUtils.getAllowedReviewers(p)) : null)
                .setAllowedReviewerGroups(p.getAllowedReviewerGroups().stream().map(GroupName::getName).collect(Collectors.toList()))
                .setDefaultObjectives(p.getDefaultObjectives())
                .build();
    }

    public ChangesetDataFE createChangesetDataFEFrom(ChangeSet changeset) {
        // Branches are passed through as the changeset's own set, unlike parents and children,
        // which are copied below.
        final Set<String> branches = changeset.getBranches();
        final Iterable<FileRevisionKeyData> revisionIterator;
        final Iterable<FileRevisionData> revisionDataIterator;
        // Wraps DbException in an unchecked exception that names the changeset id, because this
        // method declares no checked exceptions.
        try {
            revisionIterator = createFileRevisionKeyDataIterator(changeset);
            revisionDataIterator = createFileRevisionDataIterator(changeset);
        } catch (DbException e) {
            throw (new RuntimeException("Error accessing changeset " + changeset.getId(), e));
        }

        String repositoryName = changeset.getRepName();
        String csid = changeset.getId();
        String displayId = changeset.getDisplayId();
        Date date = changeset.getDateValue();
        String author = changeset.getAuthor();
        String comment = changeset.getComment();
        // Insertion-ordered copies keep the changeset's order for parents and children and detach
        // the result from the source collections.
        Set<String> parents = new LinkedHashSet<String>(changeset.getParents());
        Set<String> children = new LinkedHashSet<String>(changeset.getChildren());
        Set<String> tags = changeset.getTags();
        // A null or empty tag set is passed on as null; for example, tags {} gives showTags false,
        // so the constructor receives null.
        boolean showTags = tags != null && tags.size() > 0;
        Collection<String> fixes = null;
        // Only Perforce changesets supply fixes; for any other repository type fixes stays null.
        if (changeset instanceof P4ChangeSet) {
            fixes = ((P4ChangeSet) changeset).getFixes();
        }
        // The revision count comes straight from the changeset, so building the result does not
        // walk the revisions.
        return new ChangesetDataFE(repositoryName, csid, displayId, date, author, comment, branches,
                (showTags ? tags : null), parents, children,
                revisionIterator, revisionDataIterator, changeset.getRevisionInfosCount(), null, fixes);
    }

    /**
     * Each call to iterator() starts a new pass over changeset.getRevisionsIterable(), so the
     * iterable can be walked more than once and re-reads the changeset each time. Every element
     * carries only the path and the revision string.
     */
    public Iterable<FileRevisionKeyData> createFileRevisionKeyDataIterator(final ChangeSet changeset) throws DbException {
        return new Iterable<FileRevisionKeyData>() {
            public Iterator<FileRevisionKeyData> iterator() {
                return new Iterator<FileRevisionKeyData>() {
                    // This field initialiser runs when iterator() is called, not when the Iterable
                    // is created.
                    Iterator<? extends FileRevision> iterator = changeset.getRevisionsIterable().iterator();

                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    public FileRevisionKeyData next() {
                        FileRevision nextRev = iterator.next();
                        RevInfoKey revInfoKey = nextRev.getRevInfoKey();
                        return new FileRevisionKeyData(revInfoKey.getPath().getPath(), revInfoKey.getRev());
                    }

                    // Removal is unsupported, so these iterables are read-only views of the
                    // changeset.
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Follows the same lazy pattern as the key iterator, but turns each revision into full
     * FileRevisionData and uses the changeset's repository name to build its content link.
     */
    public Iterable<FileRevisionData> createFileRevisionDataIterator(final ChangeSet changeset) throws DbException {
        return new Iterable<FileRevisionData>() {
            public Iterator<FileRevisionData> iterator() {
                return new Iterator<FileRevisionData>() {
                    Iterator<? extends FileRevision> iterator = changeset.getRevisionsIterable().iterator();

                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    public FileRevisionData next() {
                        FileRevision nextRev = iterator.next();
                        return createFileRevisionData(nextRev, changeset.getRepName());
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Keeps the ancestors' order and takes only each key's revision string, dropping its path.
     */
    private List<String> getAncestorRevisions(List<RevInfoKey> ancestors) {
        List<String> ancestorRevs = new ArrayList<String>();
        for (RevInfoKey key : ancestors) {
            ancestorRevs.add(key.getRev());
        }
        return ancestorRevs;
    }

    public FileRevisionData createFileRevisionData(final FileRevision fileRevision, String repositoryName) {
        final String path = fileRevision.getPath().getPath();
        final String rev = fileRevision.getRevision();
        final String author = fileRevision.getAuthor();
        // The revision's date is passed to the Date(long) constructor, which reads it as epoch
        // milliseconds.
        final Date date = new Date(fileRevision.getDate());
        final FileRevisionData.FileRevisionState fileRevisionState;
        // Dead is checked first, so a revision flagged both dead and added maps to REMOVED, not
        // ADDED.
        if (fileRevision.isDead()) {
            fileRevisionState = FileRevisionData.FileRevisionState.REMOVED;
        } else if (fileRevision.isAdded()) {
            fileRevisionState = FileRevisionData.FileRevisionState.ADDED;
        } else {
            fileRevisionState = FileRevisionData.FileRevisionState.CHANGED;
        }
        final int totalLines = fileRevision.getLineCount();
        final int linesAdded = fileRevision.getLinesAdded();
        final int linesRemoved = fileRevision.getLinesRemoved();
        final String csid = fileRevision.getChangeSetId();
        final List<String> ancestors = getAncestorRevisions(fileRevision.getAncestors());
        final String comment = fileRevision.getComment();

        // Removed revisions have no content to browse, so their link stays an empty string.
        String contentLink = "";
        if (!fileRevision.isDead()) {
            // For example, revision 42 in repository core, with a path that renders as
            // trunk/A.java, gives /browse/~raw,r=42/core/trunk/A.java. The path object is joined
            // in through its string form, not through getPath().
            contentLink = "/browse/~raw,r=" + fileRevision.getRevision() + "/" + repositoryName + "/" + fileRevision.getPath();
        }

        return new FileRevisionData(path, rev, author, date, fileRevisionState, totalLines, linesAdded, linesRemoved, csid, ancestors, comment, contentLink);
    }

    public <T> T withRepository(String repositoryName, Function<RepositoryEngine, T> repositoryOperation) {
        // The permission check runs before the handle lookup, so a user without access fails
        // before any repository work starts.
        spiUserUtils.requireUserHasPermissionToAccess(repositoryName);
        RepositoryHandle repository = getRepositoryHandle(repositoryName);
        try {
            // Runs the operation inside the handle's engine. A StateException becomes
            // IllegalRepositoryStateException, whose message carries the handle's current state
            // description.
            return repository.withEngine(repositoryOperation);
        } catch (RepositoryHandle.StateException e) {
            throw new IllegalRepositoryStateException("repository is in wrong state: " + repository.getStateDescription(), e);
        }
    }

    @Override
    public ReviewData createReviewData(Review review) {
        // Goes through applyToReviewBuilder with a new builder, so both entry points share one
        // mapping.
        return applyToReviewBuilder(new ReviewData.Builder(), review).build();
    }

    @Override
    public ReviewData.Builder applyToReviewBuilder(ReviewData.Builder reviewBuilder, Review review) {
        // Fills in the caller's builder and returns it unbuilt, so callers can set more fields
        // first. A missing parent review maps to null. The state goes through
        // modelStateToDataState, which throws for unmapped states. Project and type are read with
        // no null check.
        return reviewBuilder.setPermaId(review.getPermaId())
                .setPermaIdHistory(review.getPermaIdHistoryAsStrings())
                .setProjectKey(review.getProject().getProjKey())
                .setName(review.getName())
                .setDescription(review.getDescription())
                .setAuthor(createUserData(review.getAuthor()))
                .setModerator(createUserData(review.getModerator()))
                .setCreator(createUserData(review.getCreator()))
                .setSummary(review.getSummary())
                .setState(modelStateToDataState(review.getState()))
                .setType(review.getType().getApiReviewType())
                .setAllowReviewersToJoin(review.isAllowReviewerToJoin())
                .setParentReview(review.getParentReview() == null ? null : new PermId(review.getParentReview().getPermaId()))
                .setCreateDate(review.getCreateDate())
                .setCloseDate(review.getClosedDate())
                .setDueDate(review.getDueDate())
                .setReminderDate(review.getReminderDate())
                .setMetricsVersion(review.getMetricsVersion())
                .setJiraIssueKey(review.getJiraIssueKey());
    }

    public ReviewData.State modelStateToDataState(State state) {
        // Each state type carries its own SPI state. Null means it has no mapping, and that is
        // reported as an unchecked exception naming the state's verbage.
        ReviewData.State dataState = state.getStateType().getReviewDataState();
        if (dataState == null) {
            throw new RuntimeException("Unknown state " + state.getVerbage());
        }
        return dataState;
    }

    /**
     * Maps content-manager file type names to SPI file types. Null, names that match no constant
     * (valueOf's IllegalArgumentException is swallowed) and any other constant all give Unknown.
     * Because valueOf is case-sensitive, FILE gives File while file gives Unknown.
     */
    public FisheyeReviewItemData.FileType asFileType(String type) {
        try {
            if (type != null) {
                switch(ContentManager.FileType.valueOf(type)) {
                    case FILE:
                        return FisheyeReviewItemData.FileType.File;
                    case DIRECTORY:
                        return FisheyeReviewItemData.FileType.Directory;
                    default :
                        return FisheyeReviewItemData.FileType.Unknown;
                }
            }
        } catch (IllegalArgumentException e) {
        }
        return FisheyeReviewItemData.FileType.Unknown;
    }

    /** Same as {@link #asFileType(java.lang.String)}.
     */
    public FisheyeReviewItemData.FileType convertFileType(String type) {
        return asFileType(type);
    }

    /**
     * Flags are tested in a fixed order and the first true one wins, so a revision flagged both
     * added and modified reports Added. Null flags count as false.
     */
    public FisheyeReviewItemData.CommitType asCommitType(CrucibleRevision fileRevision) {
        if (isTrue(fileRevision.isAdded())) {
            return FisheyeReviewItemData.CommitType.Added;
        } else if (isTrue(fileRevision.isDeletion())) {
            return FisheyeReviewItemData.CommitType.Deleted;
        } else if (isTrue(fileRevision.isModified())) {
            return FisheyeReviewItemData.CommitType.Modified;
        } else if (isTrue(fileRevision.isMoved())) {
            return FisheyeReviewItemData.CommitType.Moved;
        } else if (isTrue(fileRevision.isCopied())) {
            return FisheyeReviewItemData.CommitType.Copied;
        } else {
            return FisheyeReviewItemData.CommitType.Unknown;
        }
    }

    /** Same as {@link #asCommitType(com.evbevex.crucible.model.CrucibleRevision)}.
     */
    public FisheyeReviewItemData.CommitType getSPICommitType(CrucibleRevision fileRevision) {
        return asCommitType(fileRevision);
    }

    private boolean isTrue(Boolean value) {
        // Unboxes without risking a NullPointerException by treating null as false.
        return value != null && value;
    }

    public String createPatchContentUrlFromPatch(Patch patch) {
        // get the context path, and strip off the leading '/'
        String contextPath = rootConfig.getContextPath();
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }
        // For example, context path /fecru, review CR-12 and patch id 7 give
        // fecru/cru/CR-12/downloadpatch/7/ followed by the URI-encoded original upload name. The
        // result has no leading slash.
        return String.format("%s/cru/%s/downloadpatch/%s/%s", contextPath, patch.getReview().getPermaId(), Integer.toString(patch.getId()), FishEyeURLEncoder.uriEncode(patch.getUploadItem().getOriginalName()));
    }

    public String createRevisionContentUrlFromFRX(FRXRevision revision) {
        // get the context path, and strip off the leading '/'
        String contextPath = rootConfig.getContextPath();
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }

        // Passes the stripped context path, the review's perma id, and the underlying revision's
        // numeric id and path.
        return createRevisionContentUrl(contextPath, revision.getFrx().getReview().getPermaId(), revision.getRevision().getId(), revision.getRevision().getPath());
    }

    public String createRevisionContentUrl(String ctx, String permaId, int revisionId, String path) {
        // The path is encoded with pathEncode, whereas patch file names in
        // createPatchContentUrlFromPatch use uriEncode.
        return String.format("%s/cru/%s/rawcontent/%s/%s", ctx, permaId, revisionId, FishEyeURLEncoder.pathEncode(path));
    }

    /**
     * Same as {@link #createRevisionData(com.evbevex.crucible.model.FRXRevision, boolean)}.
     * @param frxRevision the frx to convert
     * @param isPatchSource true if the review's source is a Patch
     * @return the converted data object
     */
    public ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision, boolean isPatchSource) {
        return createRevisionData(frxRevision, isPatchSource);
    }

    /**
     * Same as {@link #createRevisionData(com.evbevex.crucible.model.FRXRevision)}.
     * @param frxRevision the frx to convert
     * @return the converted data object
     */
    public ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision) {
        return createRevisionData(frxRevision);
    }

    /**
     * This version of CreateRevisionData differs from buildRevisionData in that it allows the caller to pass in
     * information about the type of source, rather then rebuilding that information from scratch
     *
     * @param frxRevision   the frx to convert
     * @param isPatchSource true if the review's source is a Patch
     * @return the converted data object
     */
    public ReviewItemRevisionData createRevisionData(FRXRevision frxRevision, boolean isPatchSource) {
        CrucibleRevision crurev = frxRevision.getRevision();

        // Get the url to the file content.  Differs depending on if it's in a patch or not.
        String url;
        if (isPatchSource) {
            // A patch-sourced revision links to its whole patch download, which PatchManager finds
            // for this revision; otherwise the link points at the revision's raw content.
            url = createPatchContentUrlFromPatch(patchManager.findPatch(crurev));
        } else {
            url = createRevisionContentUrlFromFRX(frxRevision);
        }

        // File type and commit type are converted through the lenient mappers above, so
        // unrecognised values become Unknown rather than failing.
        final ReviewItemRevisionData revisionData = new ReviewItemRevisionData(
                frxRevision.getDateAdded(),
                crurev.getRevision(),
                crurev.getPath(),
                asFileType(crurev.getFileType()),
                asCommitType(crurev),
                url,
                crurev.getSourceName());

        // Changed lines are set after construction because the constructor takes no such argument.
        revisionData.setChangedLines(frxRevision.getLinesChanged());

        return revisionData;
    }

    /**
     * This is the same as calling {@link #buildRevisionData(com.evbevex.crucible.model.FRXRevision, boolean)}.
     *
     * @param frxRevision the frx to convert
     * @return the converted data object
     */
    public ReviewItemRevisionData createRevisionData(FRXRevision frxRevision) {
        // Works out the patch-source flag from the revision's source name, so each call makes one
        // SourceFactory lookup before the conversion.
        return createRevisionData(frxRevision, sourceFactory.isPatchSource(frxRevision.getRevision().getSourceName()));
    }

    @Override
    public FecruUser getUserFromPrincipal(Principal principal) {
        // The principal is resolved entirely by spiUserUtils.
        return spiUserUtils.getUserFromPrincipal(principal);
    }

    @Override
    public FecruUser getUserFromPrincipal(Principal principal, CrucibleUserManager userManager) {
        // The userManager argument is ignored; the lookup always goes through spiUserUtils.
        return getUserFromPrincipal(principal);
    }

    @Override
    public FecruUser getUserByName(String name) {
        return spiUserUtils.getUserByName(name);
    }

    @Override
    public FecruUser getUserByName(String name, CrucibleUserManager userManager) {
        // The userManager argument is ignored here too; lookup goes by name through spiUserUtils.
        return getUserByName(name);
    }

    @Override
    public Set<UserData> crucibleUsersToUserDataSet(Collection<FecruUser> users) {
        // Converts each user to SPI data through spiUserUtils.
        return spiUserUtils.crucibleUsersToUserDataSet(users);
    }

    @Override
    public Set<FecruUser> userDataCollectionToCrucibleUserSet(Collection<UserData> userData) {
        // The reverse of crucibleUsersToUserDataSet, resolved by spiUserUtils.
        return spiUserUtils.userDataCollectionToCrucibleUserSet(userData);
    }

    @Override
    public UserData createUserData(FecruUser user) {
        return spiUserUtils.createUserData(user);
    }

    @Override
    public ReviewerData createReviewerData(FecruUser user, boolean completed) {
        // The completed flag is passed through unchanged.
        return spiUserUtils.createReviewerData(user, completed);
    }

    @Override
    public ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException {
        // Any IllegalArgumentException comes from spiUserUtils, not from this class.
        return spiUserUtils.createReviewerData(reviewer);
    }

    @Override
    public FecruUser getUser(UserData userData) {
        return spiUserUtils.getUser(userData);
    }

    @Override
    public boolean hasPermissionToAccess(RepositoryHandle repositoryHandle) {
        // Checks the handle directly; unlike withRepository, this returns false instead of
        // throwing.
        return spiUserUtils.hasPermissionToAccess(repositoryHandle);
    }

    @Override
    public void requireUserHasPermissionToAccess(String repositoryName) {
        // The same check that withRepository runs before it touches a repository.
        spiUserUtils.requireUserHasPermissionToAccess(repositoryName);
    }
}
