/*
 * Implements the review service used by callers and plugins: it creates reviews from plain data,
 * patches, snippets and changesets, adds and removes review items and revisions, manages comments,
 * reviewers and state changes, and turns model objects into the service's data objects. Most
 * changing methods run their work in a `txTemplate.execute` callback; a few rely on
 * `@Transactional` instead. Checked exceptions raised inside a callback are wrapped in
 * `RuntimeWrappedException` and unwrapped again by `rethrowCause` in the outer catch. Methods that
 * attach content to an existing or new review usually take the per-review lock from
 * `reviewLockManager`. Nearly every entry point first resolves its target with a `getRequired...`
 * helper, then checks a permission for the effective principal. Read paths go through
 * `buildReviewData`, `buildReviewItemData` and the comment builders, which judge visibility and
 * read status for the effective user.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelper;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelperFactory;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.ReviewServiceInternal;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.data.CommentStats;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.CustomFieldData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemAttibutes;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.PatchData;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.rpc.util.FileDataBuilder;
import com.atlassian.crucible.spi.rpc.util.MetricsUtil;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.crucible.workflow.api.WorkflowConditionValidator;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.review.ReviewLockManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.CommentResolution;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.LogItemBuilder;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SnippetManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.notification.ReviewReminderNotificationEvent;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.WithDisposer;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the `reviewService` bean and exported to plugins under both service interfaces.
 * Apart from the constant function near the comment methods, every field is a final collaborator
 * set once in the constructor. The class keeps no per-call state of its own, so each result
 * depends only on the arguments, the effective user and the collaborators.
 */
@Component ("reviewService")
@AvailableToPlugins (interfaces = {ReviewService.class, ReviewServiceInternal.class})
@WithDisposer
public class DefaultReviewService implements ReviewServiceInternal, ReviewService {
    // Runs the `TxCallback` bodies below. A checked exception thrown inside a callback has to be
    // wrapped to leave it, which is why the wrap-and-rethrow pattern repeats throughout the class.
    private final TxTemplate txTemplate;
    // Source of the current user and principal. The principal drives every permission check. The
    // user can be null, which `getFilteredReviews`, `getCustomFilterReviews`, `deleteReview` and
    // `addReviewers` test for explicitly.
    private final EffectiveUserProvider effectiveUserProvider;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final UnreadManager unreadManager;
    private final SourceFactory sourceFactory;
    private final ContentManager contentManager;
    private final SnippetManager snippetManager;
    private final NotificationManager notificationManager;
    private final WikiRenderer renderer;
    private final SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;
    private final ReviewManager reviewManager;
    private final JiraIssueService issueService;
    private final JiraServerService jiraServerService;
    // Not injected: the constructor builds it from the content manager, the user provider and the
    // recently-visited manager. It is used only when a patch must be anchored by searching a
    // repository.
    private final PatchAnchorHelper patchAnchorHelper;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final CommentManager commentManager;
    private final EventPublisher eventPublisher;
    private final CrucibleChangeSetsHelperFactory crucibleChangeSetsHelperFactory;
    // Wraps the content-adding work of changeset, revision and item-revision additions so those
    // changes to one review run under that review's lock.
    private final ReviewLockManager reviewLockManager;
    private final LogItemManager logManager;
    private final PermissionManager permissionManager;
    private final PatchManager patchManager;
    // Consulted by `verifyStateConditions` before any state change or completion, with the
    // caller's skip-warnings flag passed through.
    private final WorkflowConditionValidator workflowConditionValidator;

    // Spring autowires every collaborator. `recentlyVisitedManager` is not kept in a field; it is
    // only passed into the `PatchAnchorHelper` built at the end.
    @SuppressWarnings ("WeakerAccess")
    @Autowired
    public DefaultReviewService(final TxTemplate txTemplate, final EffectiveUserProvider effectiveUserProvider,
                                final ProjectManager projectManager, final UserManager userManager,
                                final UnreadManager unreadManager, final SourceFactory sourceFactory,
                                final ContentManager contentManager, final SnippetManager snippetManager,
                                final NotificationManager notificationManager, final WikiRenderer renderer,
                                final SPIUtils spiUtils, final SPIUserUtils spiUserUtils,
                                final ReviewManager reviewManager, final JiraIssueService issueService,
                                final JiraServerService jiraServerService,
                                final CommitterUserMappingManager committerUserMappingManager,
                                final CommentManager commentManager, final EventPublisher eventPublisher,
                                final CrucibleChangeSetsHelperFactory crucibleChangeSetsHelperFactory,
                                final ReviewLockManager reviewLockManager, final LogItemManager logManager,
                                final PermissionManager permissionManager, final PatchManager patchManager,
                                final WorkflowConditionValidator workflowConditionValidator,
                                final RecentlyVisitedManager recentlyVisitedManager) {
        this.txTemplate = txTemplate;
        this.effectiveUserProvider = effectiveUserProvider;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.unreadManager = unreadManager;
        this.sourceFactory = sourceFactory;
        this.contentManager = contentManager;
        this.snippetManager = snippetManager;
        this.notificationManager = notificationManager;
        this.renderer = renderer;
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
        this.reviewManager = reviewManager;
        this.issueService = issueService;
        this.jiraServerService = jiraServerService;
        this.committerUserMappingManager = committerUserMappingManager;
        this.commentManager = commentManager;
        this.eventPublisher = eventPublisher;
        this.crucibleChangeSetsHelperFactory = crucibleChangeSetsHelperFactory;
        this.reviewLockManager = reviewLockManager;
        this.permissionManager = permissionManager;
        this.patchManager = patchManager;
        this.logManager = logManager;
        this.workflowConditionValidator = workflowConditionValidator;
        this.patchAnchorHelper = new PatchAnchorHelper(contentManager, effectiveUserProvider, recentlyVisitedManager);
    }

    // The current user, or null when the caller has no user record. Used for authorship, comment
    // ownership and read status.
    private FecruUser getEffectiveUser() {
        return effectiveUserProvider.getEffectiveUser();
    }

    // The current principal. It is passed to the permission manager, to source lookups in
    // `tryGetSource` and to the action and transition helpers.
    private Principal getEffectivePrincipal() {
        return effectiveUserProvider.getEffectivePrincipal();
    }

    // Creates the review and builds its summary data in one transaction. The result has no details
    // and no review items, because the new review holds no content yet.
    public ReviewData createReview(final ReviewData reviewData) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                Review review = createReviewFromReviewData(reviewData);

                return buildReviewData(review, false, false);
            }
        });
    }

    // Same as `createReview`, but `createReviewFromDetailedReviewData` also adds the listed
    // reviewers. With details set to true `buildReviewData` uses the detailed builder, and the
    // cast relies on that.
    public DetailedReviewData createDetailedReview(final DetailedReviewData detailedReviewData) {
        return txTemplate.execute(new TxCallback<DetailedReviewData>() {
            public DetailedReviewData doInTransaction(TransactionStatus status) throws DbException {
                Review review = createReviewFromDetailedReviewData(detailedReviewData);

                return (DetailedReviewData) buildReviewData(review, true, false);
            }
        });
    }

    // Delegates with a null anchor. `tryAnchorPatch` does nothing for null anchor data, so a
    // `PatchAnchorFailedException` here counts as an internal error: it is logged and rethrown
    // unchecked.
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch)
            throws ChangeSetContentTooLargeException {
        try {
            return createReviewFromPatch(reviewData, patch, null);
        } catch (PatchAnchorFailedException e) {
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }

    // In one transaction this creates the review, stores the patch text as an upload named
    // "<permaId>-patch.txt", creates the patch, adds every patch revision to the review, publishes
    // a revision-added event, and only then tries to anchor. A failed anchor escapes the callback
    // after the event has already been published.
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch, final AnchorData anchorData)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) {
                    final Review review = createReviewFromReviewData(reviewData);
                    // now add the patch
                    try {
                        final UploadItem ui = UploadManager.createUploadItem(getEffectiveUser(),
                                review.getPermaId() + "-patch.txt", patch,
                                "text/plain", "patch for review " + review.getPermaId());
                        final Patch p = patchManager.createPatch(review, ui);

                        final List<FRXRevision> frxRevisions = PatchReviewCreationHelper.addAllPatchRevsToReview(p,
                                review, getEffectiveUser(), notificationManager);

                        // The event lists the revisions that `addAllPatchRevsToReview` just added,
                        // attributed to the effective user, so listeners see exactly the new patch
                        // content.
                        final ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(
                                review.getPermId(), spiUserUtils.createUserData(effectiveUserProvider.getEffectiveUser()),
                                spiUtils);
                        event.addAddedRevisions(frxRevisions);
                        eventPublisher.publish(event);

                        // Anchoring needs the stored patch and its id, because the patch source is
                        // looked up as "PATCH:" plus that id, so it must follow `createPatch`.
                        tryAnchorPatch(p, anchorData);
                        return buildReviewData(review, false, false);
                    } catch (SourceException se) {
                        throw new RuntimeWrappedException(se);
                    } catch (IOException ioe) {
                        throw new RuntimeWrappedException(ioe);
                    } catch (PatchException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (PatchAnchorFailedException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (ChangeSetContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e) {
                        // shouldn't happen because it's a newly created review without files
                        throw new RuntimeException("Unexpected ReviewContentTooLargeException, shouldn't happen for newly created review", e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            // The unwrap order matters. The two declared checked types are rethrown first, then
            // any runtime cause. Anything else, such as a wrapped `IOException` or
            // `PatchException`, does not match and ends up as a plain `RuntimeException` with that
            // cause.
            rwe.rethrowCause(PatchAnchorFailedException.class);
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Picks one of three outcomes. With no anchor data or no repository, the patch stays
    // unanchored. With a repository but no path, the anchor is searched for. With both, the path,
    // repository and strip count are copied onto the patch as given. For example, repository
    // "repoA" with a null path goes to `doSearchAndSetAnchor`.
    private void tryAnchorPatch(final Patch p, final AnchorData anchorData)
            throws DbException, IOException, SourceException, PatchAnchorFailedException {
        if (anchorData != null && anchorData.getAnchorRepository() != null) {
            if (anchorData.getAnchorPath() == null) {
                doSearchAndSetAnchor(p, anchorData);
            } else {
                p.setAnchored(true);
                p.setAnchorPath(anchorData.getAnchorPath());
                p.setAnchorSource(anchorData.getAnchorRepository());
                p.setStripCount(anchorData.getStripCount());
            }
        }
    }

    // The anchor target must be a repository source; any other available source type fails with
    // `PatchAnchorFailedException`, and an unavailable one already fails in `tryGetSource`. The
    // patch is read back through its own source, "PATCH:" plus its id (patch 42 gives "PATCH:42").
    // A helper result with `worked` false becomes a `PatchAnchorFailedException` naming the upload
    // and repository, followed by the helper's message.
    private void doSearchAndSetAnchor(final Patch p, final AnchorData anchorData)
            throws DbException, IOException, SourceException, PatchAnchorFailedException {
        Source source = tryGetSource(anchorData.getAnchorRepository());
        if (!(source instanceof RepositorySource)) {
            throw new PatchAnchorFailedException(String.format(
                    "Incorrect repository type [%s] for patch anchoring." +
                            " Patches can only be anchored to Fisheye repositories.", source.getClass().getSimpleName()),
                    anchorData);
        }
        final PatchSource patchSource = (PatchSource) tryGetSource("PATCH:" + p.getId());
        PatchAnchorHelper.PatchAnchorResult anchorResult = patchAnchorHelper.anchorPatch(p, patchSource, source);
        if (!anchorResult.worked) {
            throw new PatchAnchorFailedException(String.format(
                    "Unable to anchor patch [%s] to repository [%s]: " + anchorResult.errorMsg,
                    p.getUploadItem().getOriginalName(), anchorData.getAnchorRepository()), anchorData);
        }
    }

    // Creates a snippet review, then adds the snippet text as one uploaded file. The filename is
    // normalized first. An empty name becomes "filename.txt". A name with no dot is taken as an
    // extension, so "java" becomes "filename.java". A name containing a dot, such as "Main.java",
    // is kept.
    public ReviewData createSnippetReview(final ReviewData reviewData, final String snippet, final String filename) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                Review review = createSnippetFromReviewData(reviewData);
                try {
                    String newFilename;
                    if (StringUtils.isEmpty(filename)) {
                        newFilename = "filename.txt";
                    } else if (filename.indexOf('.') == -1) {
                        newFilename = "filename." + filename;
                    } else {
                        newFilename = filename;
                    }
                    // `addFileToSnippet` returns a review, and it replaces the local reference so
                    // the returned data is built from that instance.
                    review = snippetManager.addFileToSnippet(review, newFilename, snippet, "text/plain", contentManager,
                            null);
                    return buildReviewData(review, false, false);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    // Resolves the changesets before the review exists, so a changeset that cannot be resolved or
    // is too large stops the call before any review is created. Under the review lock it then adds
    // each changeset's revisions and fills in a title and author the caller left unset.
    public ReviewData createReviewFromChangeSets(final ReviewData reviewData, final String repository,
                                                 final List<ChangesetData> changesets)
            throws ChangeSetContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) {
                    try {
                        List<CrucibleChangeSet> changeSets = createCCSHelperForChangeSets(changesets, repository)
                                .createChangeSets(true);
                        final Review review = createReviewFromReviewData(reviewData);

                        return reviewLockManager.withReviewLock(review, new Callable<ReviewData>() {
                            public ReviewData call() throws Exception {
                                final Source s = tryGetSource(repository);
                                final ReviewCreationHelper ch = makeReviewCreationHelper(s, review);

                                // now set the title and author, if they were not set by the user
                                String title = null;
                                FecruUser author = null;

                                // Chosen from the number of changesets the caller passed: exactly
                                // one uses `ALL_AND_FAIL`, two or more use `ALL`. Every changeset
                                // in the loop below uses the same filter.
                                final ReviewCreationHelper.MetadataFilter filter =
                                        changesets.size() == 1 ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL :
                                                ReviewCreationHelper.MetadataFilter.ALL;
                                for (CrucibleChangeSet cs : changeSets) {
                                    ch.addRevisions(getEffectiveUser(), cs.getRevisions(),
                                            Review.AttachMethod.ITERATION, null, filter);
                                    // Only the first changeset with a non-blank comment supplies
                                    // the title, because the check stops once `title` is set.
                                    // Changesets 1 and 2 with comments "Fix A" and "Fix B" give
                                    // the title extracted from "Fix A".
                                    if (StringUtils.isBlank(title) && !StringUtils.isBlank(cs.getComment())) {
                                        title = ReviewUtil.extractReviewTitle(cs.getComment());
                                    }

                                    // The committer-to-user mapping is tried only for repository
                                    // sources, and only while no author has been found and the
                                    // caller gave none. A changeset whose committer has no mapping
                                    // just moves the lookup on to the next changeset.
                                    if (s instanceof RepositorySource && author == null &&
                                            reviewData.getAuthor() == null) {
                                        author = committerUserMappingManager.getUserForCommitter(s.getName(),
                                                cs.getAuthor());
                                    }
                                }

                                // A name or author from the caller always wins. The values derived
                                // from the changesets apply only when the matching `reviewData`
                                // field is null.
                                if (!StringUtils.isBlank(title) && reviewData.getName() == null) {
                                    review.setName(title);
                                }

                                if (author != null && reviewData.getAuthor() == null) {
                                    review.setAuthor(author);
                                }

                                return buildReviewData(review, false, false);
                            }
                        });

                    } catch (SourceException se) {
                        throw new RuntimeException(se);
                    } catch (ChangeSetContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e) {
                        // shouldn't happen because it's a newly created review without files
                        throw new RuntimeException("Unexpected ReviewContentTooLargeException, shouldn't happen for newly created review");
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            // Only the declared size exception is restored as checked. Wrapped runtime causes are
            // rethrown as they are, and anything else becomes a `RuntimeException`.
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class); // may be thrown by above execute code block

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Builds the same changeset helper that review creation uses but only runs its size check.
    // Callers can reject oversized input before creating or changing anything. A `SourceException`
    // is rethrown unchecked.
    public void checkChangesetSizeAcceptable(final List<ChangesetData> changesets, final String repository)
            throws ChangeSetContentTooLargeException {
        try {
            createCCSHelperForChangeSets(changesets, repository).checkSize();
        } catch (SourceException e) {
            throw new RuntimeException(e);
        }
    }

    // Registers one pair per changeset id, all against the single given repository. An empty list
    // gives a helper with nothing added.
    private CrucibleChangeSetsHelper createCCSHelperForChangeSets(final List<ChangesetData> changesets,
                                                                  final String repository)
            throws ChangeSetContentTooLargeException, SourceException {
        final CrucibleChangeSetsHelper crucibleChangeSetsHelper = createCCSHelper();
        for (ChangesetData changeset : changesets) {
            crucibleChangeSetsHelper.addCrucibleChangeSet(ChangeSetPair.newInstance(repository, changeset.getId()));
        }

        return crucibleChangeSetsHelper;
    }

    private CrucibleChangeSetsHelper createCCSHelper() {
        return crucibleChangeSetsHelperFactory.createCrucibleChangeSetsHelper();
    }

    // Turns a missing creator or author into an `IllegalArgumentException` naming the role.
    // `participantType` fills the message, as in "Review creator has to be specified."
    private void ensureNotNull(FecruUser user, String participantType) {
        if (user == null) {
            throw new IllegalArgumentException("Review " + participantType + " has to be specified.");
        }
    }

    // Builds the model review from caller data. The steps run in order: find the project, check
    // create permission there, resolve the creator, create the review with project defaults, then
    // copy each optional field only when it is supplied, so the defaults remain otherwise. A named
    // creator, author or moderator must be a licensed user, or `NotFoundException` follows.
    // Without a named creator the effective user is used, and a null effective user fails in
    // `ensureNotNull`.
    private Review createReviewFromReviewData(ReviewData reviewData) {
        Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null) {
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        }
        requirePermission(UserActionManager.ACTION_CREATE, project);

        FecruUser creator;
        if (reviewData.getCreator() != null) {
            creator = getLicensedUser(reviewData.getCreator().getUserName());
        } else {
            creator = getEffectiveUser();
        }
        ensureNotNull(creator, "creator");
        Review review = reviewManager.createReviewWithDefaults(projectManager, project, reviewData.getName(), creator);

        // A blank description is ignored, which keeps whatever description
        // `createReviewWithDefaults` set.
        if (!StringUtils.isBlank(reviewData.getDescription())) {
            review.setDescription(reviewData.getDescription());
        }
        FecruUser author;
        if (reviewData.getAuthor() != null) {
            author = getLicensedUser(reviewData.getAuthor().getUserName());
        } else {
            // With no explicit author, the creator becomes the author, whether the creator was
            // named or taken from the effective user.
            author = creator;
        }
        ensureNotNull(author, "author");
        review.setAuthor(author);

        // A moderator in the request is ignored when the project has moderation disabled.
        if (project.isModeratorEnabled() && reviewData.getModerator() != null) {
            FecruUser moderator = getLicensedUser(reviewData.getModerator().getUserName());
            review.setModerator(moderator);
        }

        if (reviewData.getParentReview() != null) {
            String parentId = reviewData.getParentReview().getId();
            Review parentReview = reviewManager.getReviewByPermaId(parentId);
            // A missing parent and a parent the caller cannot view produce the same message, so
            // the error does not show whether the parent exists.
            if (parentReview == null || !hasReviewPermission(UserActionManager.ACTION_VIEW, parentReview)) {
                throw new IllegalArgumentException("Unknown parent review specified: " + parentId);
            }
            review.setParentReview(parentReview);
        }

        // Sets the creator again on the created review, after the optional fields above.
        review.setCreator(creator);

        if (reviewData.isAllowReviewersToJoin() != null) {
            review.setAllowReviewerToJoin(reviewData.isAllowReviewersToJoin());
        }

        // An explicit issue key wins. Otherwise the review's own best suggestion is used. If
        // neither gives a key, the field is left untouched.
        String jiraIssueKey;
        if (reviewData.getJiraIssueKey() != null) {
            jiraIssueKey = reviewData.getJiraIssueKey();
        } else {
            jiraIssueKey = review.getBestSuggestedJiraIssueKey();
        }
        if (jiraIssueKey != null) {
            review.setJiraIssueKey(jiraIssueKey);
        }

        if (reviewData.getDueDate() != null) {
            review.setDueDate(reviewData.getDueDate());
        }

        if (reviewData.getReminderDate() != null) {
            review.setReminderDate(reviewData.getReminderDate());
        }

        return review;
    }

    // Snippet variant of the creator logic above. The creator is always also the author. The
    // caller's author, moderator, parent, issue key and dates are not read. Description and name
    // are copied even when null, and the default source is the upload source prefix "UPLOAD:".
    private Review createSnippetFromReviewData(ReviewData reviewData) {
        Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null) {
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        }
        requirePermission(UserActionManager.ACTION_CREATE, project);

        FecruUser creator;
        if (reviewData.getCreator() != null) {
            creator = getLicensedUser(reviewData.getCreator().getUserName());
        } else {
            creator = getEffectiveUser();
        }
        ensureNotNull(creator, "creator");
        Review review = reviewManager.createSnippetReviewWithDefaults(projectManager, project, reviewData.getName(),
                creator);

        review.setDescription(reviewData.getDescription());
        review.setAuthor(creator);
        review.setCreator(creator);

        review.setDefaultSource("UPLOAD:");
        review.setName(reviewData.getName());
        review.setSummary(reviewData.getSummary());

        return review;
    }

    // Adds each listed reviewer after the base review is built. Each user must be licensed, and
    // the first unknown name stops the call with `NotFoundException`.
    private Review createReviewFromDetailedReviewData(DetailedReviewData detailedReviewData) throws DbException {
        Review review = createReviewFromReviewData(detailedReviewData);

        if (detailedReviewData.getReviewers() != null) {
            for (ReviewerData reviewer : detailedReviewData.getReviewers().reviewer) {
                reviewManager.addReviewer(review, getLicensedUser(reviewer.getUserName()));
            }
        }

        return review;
    }

    // Looks the review up by its perma id and throws `NotFoundException` when there is none. It
    // checks no permission, so each caller follows it with its own check.
    private Review getRequiredReview(PermId<ReviewData> id) throws PermaIdFormatException {
        Review review = reviewManager.getReviewByPermaId(id.getId());
        if (review == null) {
            throw new NotFoundException("No review exists with permId '" + id.getId() + "'", id);
        }

        return review;
    }

    // A soft-deleted comment is reported as not found, exactly like a missing one, so no later
    // step ever sees a deleted comment.
    private Comment getRequiredComment(PermId<CommentData> id) {
        Comment comment = commentManager.getById(getCommentId(id));
        if (comment == null || comment.isDeleted()) {
            throw new NotFoundException(String.format("No comment exists with permId '%s'", id.getId()), id);
        }

        return comment;
    }

    // Looks the review item up through `FRXManager` by perma id alone and throws
    // `NotFoundException` when absent.
    private FileRevisionExtraInfo getRequiredFileRevisionExtraInfo(PermId<ReviewItemData> id) {
        FileRevisionExtraInfo frx = FRXManager.getByPermaId(id.getId());
        if (frx == null) {
            throw new NotFoundException(String.format("No file revision info exists with permId '%s'", id.getId()), id);
        }

        return frx;
    }

    // Adds changesets to an existing open review under the review lock, after checking
    // file-modification permission. The returned data is built before the revisions are added, so
    // it describes the review as it was on entry. Checked size exceptions are wrapped inside and
    // restored outside.
    public ReviewData addChangesetsToReview(final PermId<ReviewData> id, final String repository,
                                            final List<ChangesetData> changesets)
            throws ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) throws SourceException {
                    final Review review = getRequiredReview(id);

                    return reviewLockManager.withReviewLock(review, new Callable<ReviewData>() {
                        public ReviewData call() throws SourceException {
                            requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                            final ReviewData reviewData = buildReviewData(review, false, false);
                            Source s = tryGetSource(repository);
                            ReviewCreationHelper ch = makeReviewCreationHelper(s, review);
                            try {
                                List<CrucibleChangeSet> changeSets = createCCSHelperForChangeSets(changesets, repository)
                                        .createChangeSets(true);
                                for (CrucibleChangeSet cs : changeSets) {
                                    // Here the filter is chosen from the number of resolved
                                    // changesets, with `ALL_AND_FAIL` only when exactly one was
                                    // resolved.
                                    ch.addRevisions(getEffectiveUser(), cs.getRevisions(),
                                            Review.AttachMethod.ITERATION, null, changeSets.size() == 1 ?
                                                    ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL :
                                                    ReviewCreationHelper.MetadataFilter.ALL);
                                }
                                return reviewData;
                            } catch (ChangeSetContentTooLargeException e) {
                                throw new RuntimeWrappedException(e);
                            } catch (ReviewContentTooLargeException e) {
                                throw new RuntimeWrappedException(e);
                            }
                        }
                    });
                }
            });
        } catch (RuntimeWrappedException rwe) {
            // The two declared size exceptions are restored first, then runtime causes. Anything
            // else becomes a plain `RuntimeException`.
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Passes no anchor and no target source. Anchoring cannot fail without anchor data, so a
    // `PatchAnchorFailedException` is logged and rethrown as an internal error.
    @Transactional
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch)
            throws ReviewContentTooLargeException, ChangeSetContentTooLargeException {
        try {
            return addPatchToReviewImpl(id, patch, null, null);
        } catch (PatchAnchorFailedException e) {
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }

    // Anchors with the given data but adds the patch with no target source, so it is not moved
    // into an existing patch source.
    @Transactional
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch, AnchorData anchorData)
            throws PatchAnchorFailedException {
        return addPatchToReviewImpl(id, patch, anchorData, null);
    }

    // Full form: anchors with the given data and, when `source` is non-empty, appends the patch to
    // that existing patch source.
    @Transactional
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch, AnchorData anchorData, String source)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        return addPatchToReviewImpl(id, patch, anchorData, source);
    }

    // Numbers the name by how many patches the review already has, counted before the new one is
    // created. A review "R-1" with two patches gets "R-1-patch-2.txt".
    private String generatePatchName(Review review) {
        final int numPatches = patchManager.findReviewPatches(review).size();
        return String.format("%s-patch-%d.txt", review.getPermaId(), numPatches);
    }

    // Runs the upload, the anchor and the add as three steps in this order, then reads the review
    // back through `getReviewData`, which checks view permission and includes the review items. An
    // `IOException` is rethrown unchecked by `Throwables.propagate`.
    private ReviewData addPatchToReviewImpl(PermId<ReviewData> id, String patch, AnchorData anchorData, String source)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try {
            PatchData patchData = uploadPatchToReview(id, patch);
            anchorPatch(patchData.getId(), anchorData);
            completeUploadPatchToReview(id, patchData.getId(), source, true);
            return getReviewData(id, false);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    @Transactional
    public PatchData uploadPatchToReview(final PermId<ReviewData> id, final String content) throws IOException {
        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);
        final String name = generatePatchName(review);

        final FileData uploadData = FileDataBuilder
                .create(content)
                .name(name)
                .description(name)
                .build();

        return uploadPatchToReview(id, uploadData);
    }

    @Override
    @Transactional
    public PatchData uploadPatchToReview(final PermId<ReviewData> id, final FileData uploadData) throws IOException {
        try {
            final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);

            final UploadItem ui = UploadManager.createUploadItem(getEffectiveUser(), uploadData);
            final Patch patch = patchManager.createPatch(review, ui);

            if (patch.getFileRevisions().size() == 0) {
                throw new IllegalArgumentException("No files found in patch. If it is not a valid patch file, upload it as an attachment.");
            }

            return new PatchData(patch.getId(), patch.getUploadItem().getOriginalName(),
                    patch.getUploadItem().getCreateDate(), null, null);
        } catch (PatchException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    @Transactional
    public void anchorPatch(final int patchId, final AnchorData anchorData)
            throws IOException, PatchAnchorFailedException {
        try {
            tryAnchorPatch(patchManager.getPatchById(patchId), anchorData);
        } catch (SourceException e) {
            Throwables.propagate(e);
        }
    }

    @Override
    @Transactional
    public void completeUploadPatchToReview(PermId<ReviewData> reviewId, int patchId, String source,
                                            boolean addAsIteration) {
        try {
            final Patch patch = patchManager.getPatchById(patchId);
            if (addAsIteration && !Strings.isNullOrEmpty(source)) {
                Source patchSource = tryGetSource(source);
                if (!(patchSource instanceof PatchSource) || !patchSource.isAvailable()) {
                    throw new IllegalArgumentException("Cannot append patch to a non patch source.");
                }

                patchManager.transferPatchToExistingSource(patch, (PatchSource) patchSource);
            }

            final List<FRXRevision> addedFrxes = PatchReviewCreationHelper
                    .addAllPatchRevsToReview(patch, getRequiredReview(reviewId), getEffectiveUser(), notificationManager);

            final ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(
                    reviewId, spiUserUtils.createUserData(effectiveUserProvider.getEffectiveUser()), spiUtils);
            event.addAddedRevisions(addedFrxes);
            eventPublisher.publish(event);
        } catch (SourceException | PatchException e) {
            throw Throwables.propagate(e);
        }
    }

    @Transactional
    public List<PatchGroupData> removePatchFromReview(PermId<ReviewData> id, int patchId) {
        final Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

        final Patch patch = patchManager.getPatchById(patchId);

        // One check covers three cases: the patch exists, it is still available, and it belongs to
        // this review. Any failure raises Guava's `IllegalArgumentException` with both ids in the
        // message.
        Preconditions.checkArgument(patch != null && patch.isAvailableForAdding() &&
                Objects.equals(patch.getReview().getId(), review.getId()),
                "No patch with id %s found in review %s", patchId, id);

        final PatchSource patchSource = sourceFactory.getPatchSource(patchId);
        final List<CrucibleRevision> patchRevisions = patch.getFileRevisions();

        patchRevisions.stream()
                .filter(rev -> !PatchRevision.fromCrucibleRevision(rev).isFrom)
                .forEach(rev -> {
                    final FileRevisionExtraInfo frx = review.getFRX(rev);
                    if (frx != null) {
                        patchManager.removePatchRevision(patchSource, frx, rev);
                    }
                });

        patch.setAvailableForAdding(false);

        // `getReviewPatches` repeats the view permission check and lists the patch sources still
        // used by the review's revisions.
        return getReviewPatches(id);
    }

    // Adds explicit file revisions to an open review under its lock and returns detailed data that
    // includes review items. The size limit applies to the number of entries in the list, not to
    // the revisions inside them. With a limit of L, L+1 entries are refused before the review is
    // even looked up.
    public DetailedReviewData addReviewRevisions(final PermId<ReviewData> reviewId,
                                                 final List<CrucibleRevisionData> reviewItems)
            throws IllegalArgumentException, NotFoundException, NotPermittedException,
            ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<DetailedReviewData>() {
                public DetailedReviewData doInTransaction(TransactionStatus status) throws SourceException {
                    try {
                        // Checked before the size check, because `size()` on a null list would
                        // fail with a less helpful error.
                        if (null == reviewItems) {
                            throw new IllegalArgumentException("Null reviewItems");
                        }
                        ensureChangeSetSizeAcceptable(reviewItems.size());

                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);

                        return reviewLockManager.withReviewLock(review, new Callable<DetailedReviewData>() {
                            public DetailedReviewData call() throws Exception {
                                // A new creation helper is made per entry, since each entry names
                                // its own source. A revision that does not exist stops the loop
                                // with `IllegalArgumentException` naming the path, revision and
                                // source.
                                for (CrucibleRevisionData revision : reviewItems) {
                                    final Source s = tryGetSource(revision.getSource());
                                    final ReviewCreationHelper helper = makeReviewCreationHelper(s, review);

                                    for (String revStr : revision.getRevisions()) {
                                        final CrucibleRevision fileRevision = getFileRevision(s,
                                                revision.getPath(), revStr);
                                        if (fileRevision != null) {
                                            helper.addRevisions(getEffectiveUser(),
                                                    Arrays.asList(fileRevision), Review.AttachMethod.SINGLE_REVISION,
                                                    null, ReviewCreationHelper.MetadataFilter.NONE);
                                        } else {
                                            throw new IllegalArgumentException(revision.getPath() + " at revision " +
                                                    revStr + " does not exist in source " + revision.getSource());
                                        }
                                    }
                                }

                                return (DetailedReviewData) buildReviewData(review, true, true);
                            }
                        });
                    } catch (ChangeSetContentTooLargeException | ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Shared guard for adding content. It checks existence first, then the open state and
    // file-modification permission, then whether the review has room for more content. A missing
    // review or missing permission is therefore reported ahead of the content limit.
    private Review getReviewCheckOpenReviewPermissionAndRoomForNewContent(PermId<ReviewData> reviewId)
            throws ReviewContentTooLargeException {
        final Review review = getRequiredReview(reviewId);
        requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
        review.checkRoomForMoreContentExists();
        return review;
    }

    // Builds one new review item from the listed revisions, which must all belong to one file
    // path. The first revision in the source's grouped order creates the item; each later one is
    // inserted at the position the source computes.
    public FisheyeReviewItemData addReviewItem(PermId<ReviewData> reviewId, FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException,
            ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws SourceException {
                    // Checked before the size check, because `size()` on a null collection would
                    // fail with a less helpful error.
                    if (reviewItem.getExpandedRevisions() == null) {
                        throw new IllegalArgumentException("the given review item is not valid. " +
                                "There are no revisions.");
                    }
                    try {
                        ensureChangeSetSizeAcceptable(reviewItem.getExpandedRevisions().size());

                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);
                        final Source s = tryGetSource(reviewItem.getRepositoryName());
                        List<CrucibleRevision> revisions =
                                new ArrayList<CrucibleRevision>(reviewItem.getExpandedRevisions().size());
                        for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                            revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                        }

                        List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);
                        // Grouping by path must give exactly one group. Revisions of two different
                        // files give two groups and are rejected.
                        if (groupedRevisions.size() != 1) {
                            throw new IllegalArgumentException("the given review item is not valid.");
                        }
                        final List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();
                        final FileRevisionExtraInfo frx = FRXManager.createAndAddFRX(sortedRevisions.get(0), review);
                        for (int i = 1; i < sortedRevisions.size(); i++) {
                            CrucibleRevision fr = sortedRevisions.get(i);
                            frx.addRevision(s.getInsertIndex(frx.getCrucibleRevisions(), fr, null), fr);
                        }

                        return buildReviewItemData(frx, null);
                    } catch (ChangeSetContentTooLargeException | ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // The comparison is strictly greater, so a count equal to the limit is accepted and the limit
    // plus one is refused.
    private void ensureChangeSetSizeAcceptable(int size) throws ChangeSetContentTooLargeException {
        final int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
        if (size > limit) {
            throw new ChangeSetContentTooLargeException(limit);
        }
    }

    // Resolves a source by name for the effective principal. A missing or unavailable source
    // raises `IllegalArgumentException`; when the source exists, its stored exception becomes the
    // cause.
    private Source tryGetSource(String name) {
        final Source s = sourceFactory.getSource(name, getEffectivePrincipal());
        if (s == null || !s.isAvailable()) {
            throw new IllegalArgumentException("the given source " + name + " is not available",
                    s == null ? null : s.getException());
        }
        return s;
    }

    // Replaces the revisions of an existing review item. The item must belong to the given review,
    // or `NotFoundException` follows. The show-as-diff flag is copied from the request.
    public FisheyeReviewItemData setReviewItem(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> itemId,
                                               final FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException,
            ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws SourceException {
                    if (null == reviewItem) {
                        throw new IllegalArgumentException("The given review item is null.");
                    }
                    Collection<ReviewItemRevisionData> revisionDataList = reviewItem.getExpandedRevisions();
                    if (revisionDataList == null) {
                        throw new IllegalArgumentException("The given review item is not valid. There are no revisions.");
                    }
                    try {
                        ensureChangeSetSizeAcceptable(revisionDataList.size());

                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);

                        Source s = tryGetSource(reviewItem.getRepositoryName());
                        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(revisionDataList.size());
                        for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                            revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                        }

                        List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);
                        if (groupedRevisions.size() != 1) {
                            throw new IllegalArgumentException("the given review item is not valid.");
                        }
                        List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();
                        FileRevisionExtraInfo frx = FRXManager.getByPermaId(itemId.getId());
                        if (frx == null || !Objects.equals(frx.getReview().getId(), review.getId())) {
                            throw new NotFoundException("FRX with id '" + itemId.getId() + "' not found.");
                        }
                        // Starts from the item's current revisions. Each requested revision is
                        // taken out of this list and inserted again, and whatever is left
                        // afterwards is removed. With current revisions 1, 2, 3 and a request for
                        // 2, 4, revisions 1 and 3 are removed while 2 and 4 remain.
                        List<CrucibleRevision> revisionsToRemove = frx.getCrucibleRevisions();
                        for (CrucibleRevision fr : sortedRevisions) {
                            revisionsToRemove.remove(fr);
                            frx.addRevision(s.getInsertIndex(frx.getCrucibleRevisions(), fr, null), fr);
                        }
                        for (CrucibleRevision oldFr : revisionsToRemove) {
                            frx.removeRevision(oldFr);
                        }
                        frx.setShowAsDiff(reviewItem.isShowAsDiff());
                        return buildReviewItemData(frx, null);
                    } catch (ChangeSetContentTooLargeException | ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });

        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Adds more revisions of the item's own file, from the item's own source, under the review
    // lock. Each revision string is added on its own as a single revision, and an unknown one
    // stops the loop with `IllegalArgumentException`.
    public ReviewItemData addReviewItemRevisions(final PermId<ReviewData> reviewId,
                                                 final PermId<ReviewItemData> itemId, final List<String> revisions)
            throws IllegalArgumentException, NotFoundException, NotPermittedException,
            ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<ReviewItemData>() {
                public ReviewItemData doInTransaction(TransactionStatus status) throws SourceException {
                    try {
                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);

                        return reviewLockManager.withReviewLock(review, new Callable<ReviewItemData>() {
                            public ReviewItemData call() throws Exception {
                                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                                CrucibleRevision crucibleRevision = frx.getFileRevision();
                                Source s = tryGetSource(crucibleRevision.getSourceName());
                                ReviewCreationHelper rch = makeReviewCreationHelper(s, review);
                                for (String revStr : revisions) {
                                    CrucibleRevision cruFileRevision = getFileRevision(s, crucibleRevision.getPath(),
                                            revStr);
                                    if (cruFileRevision != null) {
                                        rch.addRevisions(getEffectiveUser(), Arrays.asList(cruFileRevision),
                                                Review.AttachMethod.SINGLE_REVISION, null,
                                                ReviewCreationHelper.MetadataFilter.NONE);
                                    } else {
                                        throw new IllegalArgumentException("the revision " + revStr + " for path "
                                                + crucibleRevision.getPath() + " does not exist in source " +
                                                crucibleRevision.getSourceName());
                                    }
                                }
                                return buildReviewItemData(frx, null);
                            }
                        });
                    } catch (ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            throw new RuntimeException(rwe.getCause());
        }
    }

    // Wraps helper construction so a `SourceException` reaches callers as an
    // `IllegalArgumentException` naming the source.
    private ReviewCreationHelper makeReviewCreationHelper(Source s, Review review) {
        ReviewCreationHelper rch;
        try {
            rch = new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager,
                    eventPublisher);
        } catch (SourceException e) {
            throw new IllegalArgumentException("the given source " + s.getName() + " is not available", e);
        }

        return rch;
    }

    // Resolves every requested revision before removing any, so an unknown revision fails before
    // the review is changed. If `removeRevision` returns false, because the revision is not in the
    // review or has comments, the call stops with `IllegalArgumentException`.
    public void removeReviewItemRevisions(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> itemId,
                                          final List<String> revisions)
            throws IllegalArgumentException, NotFoundException, NotPermittedException {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                CrucibleRevision crucibleRevision = frx.getFileRevision();
                Source s = tryGetSource(crucibleRevision.getSourceName());
                List<CrucibleRevision> toRemove = new ArrayList<CrucibleRevision>(revisions.size());
                for (String revStr : revisions) {
                    CrucibleRevision revision = getFileRevision(s, crucibleRevision.getPath(), revStr);
                    if (revision != null) {
                        toRemove.add(revision);
                    } else {
                        throw new IllegalArgumentException("the revision " + revStr + " for path " +
                                crucibleRevision.getPath() + " does not exist in source " +
                                crucibleRevision.getSourceName());
                    }
                }
                for (CrucibleRevision revision : toRemove) {
                    if (!review.removeRevision(revision)) {
                        throw new IllegalArgumentException("cannot remove " + revision.getPath() + " revision " +
                                revision.getRevision() +
                                " because it is either not in the review, or it has comments and cannot be deleted.");
                    }
                }

                return null;
            }
        });
    }

    // Uploads a file into the review's upload source, "UPLOAD:" plus the review id. If the review
    // already has an item for the same file name, the upload adds revisions to that item;
    // otherwise a new item is created. An optional `diff` file becomes the from revision the new
    // content is compared against.
    public FisheyeReviewItemData addFileToReview(final PermId<ReviewData> id, final FileData file,
                                                 final FileData diff) throws ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws IOException {
                    try {
                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);

                        final FecruUser author = getEffectiveUser();
                        String sourceName = "UPLOAD:" + review.getId();
                        CrucibleRevision fromRev = null;

                        // This null check runs after the permission and content-room check, so a
                        // caller without permission gets that error first.
                        if (file == null) {
                            throw new IllegalArgumentException("fileToReview cannot be be null");
                        }

                        FileRevisionExtraInfo frx = UploadManager.getFrxForPath(review, file.getName());

                        if (diff != null) {
                            final UploadItem fromUi = UploadManager.createUploadItem(author, diff);
                            FileRevisionInfo fromFri = UploadManager.getFromFRI(fromUi, author.getUsername(),
                                    diff.getName(), diff.getDescription(), diff.getContentType(), frx);
                            fromRev = contentManager.makeCrucibleRevision(sourceName, fromFri);
                            fromRev.setUploadItem(fromUi);
                        }

                        UploadItem toUi = UploadManager.createUploadItem(author, file);
                        // The base for the new revision is the explicit diff revision when one was
                        // uploaded, otherwise the existing item's current file revision, otherwise
                        // none.
                        CrucibleRevision diffRevision = fromRev;

                        if(fromRev == null && frx != null) {
                            diffRevision = frx.getFileRevision();
                        }

                        FileRevisionInfo toFri = UploadManager.getToFRI(toUi, diffRevision, author.getUsername(),
                                file.getName(), file.getDescription(), file.getContentType(), frx);
                        CrucibleRevision toRev = contentManager.makeCrucibleRevision(sourceName, toFri);
                        toRev.setUploadItem(toUi);

                        // For a new item, an uploaded diff goes in at index 0 ahead of the file.
                        // Without one there is nothing to compare, so the item is set not to show
                        // as a diff.
                        if(frx == null) {
                            frx = review.addRevision(toRev);
                            if (fromRev != null) {
                                frx.addRevision(0, fromRev);
                            } else {
                                frx.setShowAsDiff(false);
                            }
                            logManager.addLogItem(LogItemBuilder.buildReviewFrxAdded(review, author, frx));
                        } else {
                            FRXRevisionManager frxRevManager = new FRXRevisionManager();
                            if (fromRev != null) {
                                frxRevManager.createFRXRevisionAndUnread(frx, frx.getFrxRevisions().size(), fromRev);
                            }
                            frxRevManager.createFRXRevisionAndUnread(frx, frx.getFrxRevisions().size(), toRev);
                            logManager.addLogItem(LogItemBuilder.buildReviewRevisionAdded(review, author,
                                    frx.getFileFRXRevision()));
                        }

                        // The notification and the published event cover only the new file
                        // revision, not the optional from revision.
                        final FRXRevision frxRev = frx.getFRXRevision(toRev);
                        notificationManager.noteFRXRevisionAdded(review, frxRev, getEffectiveUser());

                        final ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(
                                id, spiUserUtils.createUserData(effectiveUserProvider.getEffectiveUser()), spiUtils);
                        event.addAddedRevisions(ImmutableList.of(frxRev));
                        eventPublisher.publish(event);

                        return buildReviewItemData(frx, null);
                    } catch (ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Loads every review and keeps those the principal may view. The three caches are shared
    // across the loop so permissions, actions and transitions are not worked out again for each
    // review.
    public List<ReviewData> getAllReviews(boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        Collection<Review> reviews = reviewManager.getReviews();
        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();

        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
            }
        }

        return reviewDataList;
    }

    public ReviewData getReview(PermId<ReviewData> id, boolean details) {
        return getReviewData(id, details);
    }

    public ReviewData getReview(PermId<ReviewData> id) {
        return getReviewData(id, false);
    }

    public DetailedReviewData getReviewDetails(PermId<ReviewData> id) {
        return (DetailedReviewData) getReviewData(id, true);
    }

    // Single-review read: it requires view permission and always includes review items, while
    // `details` controls whether the detailed parts are built. The timer measures only this build.
    private ReviewData getReviewData(final PermId<ReviewData> id, boolean details) {
        Timer t = new Timer("getReviewData, with details: " + details);
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        ReviewData reviewData = buildReviewData(review, details, true);
        t.end();
        return reviewData;
    }

    // Checks no view permission. It lists the actions the effective principal may take on the
    // review.
    public List<ActionData> getAllowedActionsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);

        return prepareAllowedActions(review, null);
    }

    /**
     * @param permissionCache may be null
     */
    private List<ActionData> prepareAllowedActions(Review review, ReviewUtil.AllowedActionsCache permissionCache) {
        List<ActionData> actionData = new ArrayList<ActionData>();
        Collection<UserActionManager.Action> actions =
                UserActionManager.getInstance().getAllowedActions(getEffectivePrincipal(), review, permissionCache);
        for (UserActionManager.Action action : actions) {
            actionData.add(new ActionData(action.getName(), action.getDisplayName()));
        }

        return actionData;
    }

    public List<ActionData> getAllowedTransitionsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);

        return prepareAllowedTransitions(getEffectivePrincipal(), review, null);
    }

    // Turns each state transition available to the principal into action data. A transition whose
    // action name is not registered is dropped.
    private List<ActionData> prepareAllowedTransitions(Principal principal, Review review,
                                                       ReviewUtil.AllowedTransitionsCache cache) {
        List<ActionData> transitionData = new ArrayList<ActionData>();
        for (StateTransition stateTransition : ReviewUtil.getStateActions(principal, review, cache)) {
            UserActionManager.Action action =
                    UserActionManager.getInstance().getAction(stateTransition.getActionName());
            if (action != null) {
                transitionData.add(new ActionData(action.getName(), action.getDisplayName()));
            }
        }
        return transitionData;
    }

    // Converts the requested states with `toString()` for the manager query, then filters by view
    // permission using shared caches. An empty state array gives an empty query array.
    public List<ReviewData> getReviewsInStates(ReviewData.State[] states, boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        String[] statesAsStrings = new String[states.length];
        int i = 0;
        for (ReviewData.State s : states) {
            statesAsStrings[i++] = s.toString();
        }

        Collection<Review> reviews = reviewManager.getReviewsInStates(statesAsStrings);

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
            }
        }

        return reviewDataList;
    }

    // Convenience form without caches.
    private ReviewData buildReviewData(Review r, boolean details, boolean includeReviewItems) {
        return buildReviewData(r, details, includeReviewItems, null, null);
    }


    // A summary build uses the base builder only. A detailed build also adds all reviewers,
    // general and versioned comments, the allowed transitions and actions, and per-user comment
    // statistics, plus review items when `includeReviewItems` is set. Because `details` is passed
    // as the render flag, detailed builds always include the comment HTML.
    private ReviewData buildReviewData(Review review, boolean details, boolean includeReviewItems,
                                       ReviewUtil.AllowedActionsCache permissionCache,
                                       ReviewUtil.AllowedTransitionsCache transitionCache) {
        final ReviewData.Builder builder;
        if (details) {
            List<ActionData> actionData = prepareAllowedActions(review, permissionCache);
            List<ActionData> transitionData = prepareAllowedTransitions(getEffectivePrincipal(), review,
                    transitionCache);
            final ReviewItems reviewItems = includeReviewItems ?
                    new ReviewItems(prepareReviewItemsForReview(review)) : null;

            builder = new DetailedReviewData.Builder()
                    .setReviewers(new Reviewers(prepareReviewersData(review, ReviewerStatus.ALL)))
                    .setGeneralComments(new Comments(prepareGeneralComments(review, details)))
                    .setVersionedComments(new Comments(prepareAllRevisionComments(review, details), true))
                    .setReviewItems(reviewItems)
                    .setTransitions(new Transitions(transitionData))
                    .setActions(new Actions(actionData))
                    .setCommentStats(buildReviewStats(review));
        } else {
            builder = new ReviewData.Builder();
        }

        // `spiUtils` fills the common review fields for either builder kind before the object is
        // built.
        return spiUtils.applyToReviewBuilder(builder, review).build();
    }

    // Counts non-deleted comments per author. Drafts and published comments are counted
    // separately, raised defects on top. The read, leave-unread and unread counts use the
    // effective user's read status, not the author's. An author with two drafts and one published
    // comment that raised a defect gets drafts 2, published 1, defects 1.
    private Collection<CommentStats> buildReviewStats(Review review) {
        Map<FecruUser, CommentStats> stats = new HashMap<FecruUser, CommentStats>();
        FecruUser currentUser = getEffectiveUser();
        for (Comment comment : commentManager.comments(review)
                .where(DiscussionClauses.not(DiscussionClauses.deleted()))
                .collect()) {
            CommentStats stat = stats.get(comment.getUser());
            if (stat == null) {
                stat = new CommentStats(comment.getUser().getUsername(), 0, 0, 0, 0, 0, 0);
                stats.put(comment.getUser(), stat);
            }
            if (comment.isDraft()) {
                stat.drafts++;
            } else {
                stat.published++;
            }
            if (comment.isDefectRaised()) {
                stat.defects++;
            }
            CommentReadStatus.Status readStatus = comment.getReadStatusValue(currentUser);
            // Any read status other than the three shown changes none of the counts.
            switch (readStatus) {
                case READ:
                    stat.read++;
                    break;
                case LEAVE_UNREAD:
                    stat.leaveUnread++;
                    break;
                case UNREAD:
                    stat.unread++;
                    break;
                default:
                    break;
            }
        }
        return stats.values();
    }


    // Adds a repository file revision to an open review and, when `fromPath` is non-empty, sets
    // the revision it is compared against.
    public ReviewItemData addFisheyeDiff(final PermId<ReviewData> id, final String repositoryName,
                                         final String fromPath, final String fromRevision,
                                         final String toPath, final String toRevision)
            throws ReviewContentTooLargeException {
        try {
            return txTemplate.execute(new TxCallback<ReviewItemData>() {
                public ReviewItemData doInTransaction(TransactionStatus status) {
                    try {
                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);

                        final Source source = tryGetSource(repositoryName);
                        final CrucibleRevision to = getFileRevision(source, toPath, toRevision);
                        FileRevisionExtraInfo frxInfo = null;
                        frxInfo = review.addRevision(to);
                        if (fromPath != null && !"".equals(fromPath)) {
                            final CrucibleRevision from = getFileRevision(source, fromPath, fromRevision);
                            // The new from revision is put at index 0, and the item's previous
                            // from revision is removed unless it is the same one. An item whose
                            // from was r3, asked to diff from r5, ends with r5 first and r3 gone.
                            CrucibleRevision revToRemove = frxInfo.getFromRevision();
                            frxInfo.addRevision(0, from);
                            if (!from.equals(revToRemove)) {
                                frxInfo.removeRevision(revToRemove);
                            }
                        }

                        return buildReviewItemData(frxInfo, null);
                    } catch (ReviewContentTooLargeException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe) {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);

            // Won't be any other checked exceptions thrown from the above execute callback
            throw new RuntimeException(rwe.getCause());
        }
    }

    // Looks up one revision of a path in a source. Callers in this class treat a null result as a
    // revision that does not exist.
    private CrucibleRevision getFileRevision(Source source, String path, String revision) {
        return contentManager.getCrucibleRevision(source, new RevInfoKey(new Path(path), revision));
    }

    // Removes a whole review item from an open review once file-modification permission is
    // checked.
    public void removeReviewItem(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> itemId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                review.removeFRX(frx);

                return null;
            }
        });
    }

    // Scans the review's items for a matching perma id, so an item of another review is not found
    // here. The patch lookup lets patch items carry their patch URL and anchor data.
    public FisheyeReviewItemData getReviewItem(PermId<ReviewData> reviewDataPermId,
                                               PermId<ReviewItemData> reviewItemDataPermId) {
        Review review = getRequiredReview(reviewDataPermId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            if (frx.getPermaId().equals(reviewItemDataPermId.getId())) {
                Patch patch = patchManager.findPatch(frx.getFileRevision());
                return buildReviewItemData(frx, patch);
            }
        }

        throw new NotFoundException(String.format("%s not found under %s",
                reviewItemDataPermId.getId(), reviewDataPermId.getId()));
    }

    public List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareReviewItemsForReview(review);
    }

    // Builds each item with its patch, if any, keeping the review's item order.
    private List<ReviewItemData> prepareReviewItemsForReview(Review review) {
        Collection<FileRevisionExtraInfo> frxs = review.getFrxs();
        List<ReviewItemData> data = new ArrayList<ReviewItemData>(frxs.size());

        for (FileRevisionExtraInfo frx : frxs) {
            final Patch patch = patchManager.findPatch(frx.getFileRevision());
            data.add(buildReviewItemData(frx, patch));
        }
        return data;
    }

    // Each row from the query is checked for a `Review` in its first slot, and rows without one
    // are skipped. Reviews the principal cannot view are left out.
    public List<ReviewData> getAllReviewsForItem(String path, String repositoryName, boolean details) {
        Source s = tryGetSource(repositoryName);

        List<Object[]> r = FileRevisionManager.getReviewsAndRevisionsForPath(s, path);
        List<ReviewData> reviews = new ArrayList<ReviewData>();
        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();

        for (Object[] objects : r) {
            if (objects[0] instanceof Review) {
                Review review = (Review) objects[0];
                if(hasReviewPermission(UserActionManager.ACTION_VIEW, review)) {
                    reviews.add(buildReviewData((Review) objects[0], details, false, permissionCache, transitionCache));
                }
            }
        }
        return reviews;
    }

    // Builds the data for one review item. Patch items get a patch content URL and no per-revision
    // content URLs; other items get to and from content URLs. An item without a file revision gets
    // default attributes and empty strings.
    private FisheyeReviewItemData buildReviewItemData(FileRevisionExtraInfo frx, Patch patch) {
        boolean isPatch = patch != null;

        String urlSuffix = null;
        if (isPatch) {
            urlSuffix = spiUtils.createPatchContentUrlFromPatch(patch);
        }

        String toContentUrl = null;
        String fromContentUrl = null;
        FisheyeReviewItemAttibutes attrs;
        CrucibleRevision fileRevision = frx.getFileRevision();
        if (fileRevision != null) {
            final FisheyeReviewItemData.CommitType ct = spiUtils.asCommitType(fileRevision);
            // The five flags come from one commit type, so at most one of them is true.
            attrs = new FisheyeReviewItemAttibutes(ct == FisheyeReviewItemData.CommitType.Added,
                    ct == FisheyeReviewItemData.CommitType.Deleted,
                    ct == FisheyeReviewItemData.CommitType.Modified,
                    ct == FisheyeReviewItemData.CommitType.Moved,
                    ct == FisheyeReviewItemData.CommitType.Copied);

            if (!isPatch) {
                toContentUrl = spiUtils.createRevisionContentUrlFromFRX(frx.getFileFRXRevision());
            }
        } else {
            attrs = new FisheyeReviewItemAttibutes();
        }

        // Revision details are refreshed before the constructor below reads the author name,
        // commit date and file type.
        retrieveRevisionDetailsIfMissing(frx);

        CrucibleRevision fromRevision = frx.getFromRevision();
        if (fromRevision != null && !isPatch) {
            fromContentUrl = spiUtils.createRevisionContentUrlFromFRX(frx.getFromFRXRevision());
        }

        List<ReviewItemRevisionData> revs = new ArrayList<ReviewItemRevisionData>();
        for (FRXRevision frxrev : frx.getFrxRevisions()) {
            // Each revision is marked as coming from a patch source or not, using its own source
            // name.
            revs.add(spiUtils.createRevisionData(frxrev, sourceFactory.isPatchSource(frxrev.getRevision().getSourceName())));
        }

        FisheyeReviewItemData frd = new FisheyeReviewItemData(
                fileRevision != null && fileRevision.getSourceName() != null ? fileRevision.getSourceName() : "",
                // can be null for diff against no original
                fromRevision != null ? fromRevision.getPath() : "",
                // can be null for diff against no original
                fromRevision != null ? fromRevision.getRevision() : "", fromContentUrl,
                fileRevision != null ? fileRevision.getPath() : "",
                fileRevision != null ? fileRevision.getRevision() : "",
                toContentUrl,
                attrs,
                frx.getPermaId(),
                urlSuffix,
                patch != null && patch.isAnchored() ? makeAnchordPatchData(patch, fileRevision) : null,
                spiUtils.asFileType(fileRevision != null ? fileRevision.getFileType() : ""),
                StringUtils.defaultString(fileRevision != null ? fileRevision.getAuthorName() : ""),
                fileRevision != null ? fileRevision.getCommitDate() : null,
                frx.getShowAsDiff(),
                getParticipants(frx),
                revs
        );

        return frd;
    }

    // Fetches missing revision details synchronously, and only when the to revision or the from
    // revision needs an update. Both are fetched through the to revision's source.
    private void retrieveRevisionDetailsIfMissing(FileRevisionExtraInfo frx) {
        final CrucibleRevision cr = frx.getFileRevision();
        if(null == cr) {
            return;
        }
        final CrucibleRevision fromRevision = frx.getFromRevision();
        if (!contentManager.needsUpdate(cr) && (fromRevision == null || !contentManager.needsUpdate(fromRevision))) {
            return;
        }

        final Source source = tryGetSource(cr.getSourceName());
        contentManager.checkRevisionDetailsSynchronously(cr, source);
        if (null != fromRevision) {
            contentManager.checkRevisionDetailsSynchronously(fromRevision, source);
        }
    }

    // The anchored path is worked out for the given file's path, using the patch's anchor source
    // and strip count.
    private AnchorData makeAnchordPatchData(Patch patch, CrucibleRevision fileRevision) {
        return new AnchorData(patch.getAnchorSource(), patch.getAnchoredPath(fileRevision.getPath()),
                patch.getStripCount());
    }

    // Lists every participant of the item's review, whatever their role, with whether they have
    // read this item.
    private Set<ReviewItemData.ParticipantStatus> getParticipants(FileRevisionExtraInfo frx) {
        final Set<ReviewItemData.ParticipantStatus> statuses = new HashSet<ReviewItemData.ParticipantStatus>();
        for (ReviewParticipant rp : frx.getReview().getParticipants()) {
            statuses.add(new ReviewItemData.ParticipantStatus(spiUtils.createUserData(rp.getUser()),
                    rp.isRead(frx)));
        }
        return statuses;
    }

    // Adds a comment to a review item in an open review. With no line ranges and empty to and from
    // ranges, it becomes a comment on the whole item. Otherwise it becomes an inline comment
    // mapped to at most two of the item's revisions. The creation is announced only after the
    // item-level record exists.
    public VersionedLineCommentData addComment(final PermId<ReviewItemData> id, final VersionedLineCommentData comment) {
        return txTemplate.execute(new TxCallback<VersionedLineCommentData>() {
            public VersionedLineCommentData doInTransaction(TransactionStatus status) {
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, frx.getReview());

                Comment c = createComment(frx.getReview(), comment);

                String toLineRange = comment.getToLineRange();
                String fromLineRange = comment.getFromLineRange();
                boolean isFrxRevision = (comment.getLineRanges() == null || comment.getLineRanges().isEmpty()) &&
                        StringUtils.isEmpty(toLineRange) &&
                        StringUtils.isEmpty(fromLineRange);

                VersionedLineCommentData result;
                if (isFrxRevision) {
                    FRXComment rc = FRXCommentManager.createAndAddFrxComment(c, frx);
                    result = buildVersionedLineCommentData(rc, true);
                } else {
                    Map<FRXRevision, String> revisionLineRanges = new HashMap<FRXRevision, String>();
                    List<VersionedLineCommentData.LineRangeDetail> ranges = comment.getLineRanges() == null
                            ? new ArrayList<VersionedLineCommentData.LineRangeDetail>()
                            : comment.getLineRanges();
                    // use the comment's to and from line ranges as line range details if none were specified explicitly
                    if (ranges.isEmpty()) {
                        final FRXRevision toRev = frx.getFileFRXRevision();
                        final FRXRevision fromRev = frx.getFromFRXRevision();
                        if (toRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(toRev.getRevision().getRevision(),
                                    toLineRange));
                        }
                        if (fromRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(fromRev.getRevision().getRevision(),
                                    fromLineRange));
                        }
                    }

                    // Each range is matched by revision string against the item's revisions, and
                    // an unmatched one raises `IllegalArgumentException`. Two ranges naming the
                    // same revision share one map key, so the later range replaces the earlier
                    // one.
                    for (VersionedLineCommentData.LineRangeDetail range : ranges) {
                        boolean validRevision = false;
                        for (FRXRevision rev : frx.getFrxRevisions()) {
                            if (rev.getRevision().getRevision().equals(range.getRevision())) {
                                revisionLineRanges.put(rev, range.getRange());
                                validRevision = true;
                                break;
                            }
                        }
                        if (!validRevision) {
                            throw new IllegalArgumentException("Invalid revision specified: " + range.getRevision());
                        }
                    }
                    // Counts distinct revisions, not ranges. Three ranges over revisions "5", "5"
                    // and "6" count as two and pass.
                    if (revisionLineRanges.size() > 2) {
                        throw new IllegalArgumentException("An inline comment cannot refer to " +
                                revisionLineRanges.size() + " revisions. Restrict lines range to 2 revisions max.");
                    }

                    InlineComment rc = InlineCommentManager.createInlineComment(frx, c, revisionLineRanges);
                    result = buildVersionedLineCommentData(rc, true);
                }
                commentManager.announceCommentCreation(c);
                return result;
            }
        });
    }

    // Adds a top-level comment to an open review, attached to the review itself rather than to an
    // item.
    public GeneralCommentData addGeneralComment(final PermId<ReviewData> id, final GeneralCommentData comment) {
        return txTemplate.execute(new TxCallback<GeneralCommentData>() {
            public GeneralCommentData doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);

                Comment c = createComment(review, comment);

                review.addComment(c);
                commentManager.announceCommentCreation(c);
                return buildGeneralCommentData(c, false);
            }
        });
    }


    public CommentData getComment(PermId<CommentData> id) {
        return getComment(id, false);
    }

    // Draft comments are returned only to their author; anyone else gets `NotPermittedException`
    // even with view permission.
    public CommentData getComment(PermId<CommentData> id, boolean withHtmlMessage) {
        Comment c = getRequiredComment(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());

        if (c.isDraft()) {
            ensureCommentAuthoredBy(c, getEffectiveUser());
        }

        return buildCommentData(c, withHtmlMessage);
    }

    // The comment is built as an item-level comment when it has an item record, as an inline
    // comment when it has an inline record, and as a general comment otherwise.
    private CommentData buildCommentData(final Comment c, boolean withHtml) {
        if (c.getFrxComment() != null) {
            return buildVersionedLineCommentData(c.getFrxComment(), withHtml);
        } else if (c.getInlineComment() != null) {
            return buildVersionedLineCommentData(c.getInlineComment(), withHtml);
        } else {
            return buildGeneralCommentData(c, withHtml);
        }
    }

    // Accepts either a bare number or a prefixed id and parses the part after the first colon.
    // "CMT:42" gives 42 and "42" gives 42. A non-numeric part throws `NumberFormatException`.
    private Integer getCommentId(PermId<CommentData> commentId) {
        String[] cIdTokens = commentId.getId().split(":");
        final String id = cIdTokens.length > 1 ? cIdTokens[1] : cIdTokens[0];
        return Integer.parseInt(id);
    }

    // Records the old text, draft flag and resolution before the update, so the announcement can
    // describe what changed. Only the author can edit, and only while the review is open.
    public void updateComment(final PermId<CommentData> commentId, final GeneralCommentData newContent) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);

                String oldCommentText = comment.getMessage();
                boolean wasDraft = comment.isDraft();
                CommentResolutionStatus oldResolutionStatus = comment.getLastResolutionStatus();

                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                updateComment(newContent, comment);
                commentManager.announceCommentUpdate(comment, oldCommentText, wasDraft, oldResolutionStatus);
                return null;
            }
        });
    }

    // Any user allowed to comment on an open review can set a resolution, not only the author. A
    // null effective user passes a null username.
    @Transactional
    public void setCommentResolution(final PermId<CommentData> commentId, CommentResolutionStatus commentResolutionStatus) {
        Comment comment = getRequiredComment(commentId);
        requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
        
        FecruUser user = getEffectiveUser();
        
        commentManager.resolveComment(comment.getId(), user != null ? user.getUsername() : null, commentResolutionStatus);
    }

    // Requires comment permission, not view permission, but not an open review. The result is null
    // when the comment has never been resolved.
    @Transactional
    public CommentResolutionData getCommentResolution(PermId<CommentData> commentId) {
        Comment comment = getRequiredComment(commentId);
        requireReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
   
        return COMMENT_RESOLUTION_TO_DATA_FUNCTION.apply(comment.getLastResolution());
    }

    // Maps a resolution to its status, user data and creation date. A null resolution maps to
    // null.
    public final static Function<CommentResolution, CommentResolutionData> COMMENT_RESOLUTION_TO_DATA_FUNCTION =
            new Function<CommentResolution, CommentResolutionData>() {
                                public CommentResolutionData apply(CommentResolution commentResolution) {
                                    return commentResolution != null ? new CommentResolutionData(
                                            commentResolution.getStatus(),
                                            DefaultSPIUserUtils.USER_TO_USERDATA_FUNCTION.apply(commentResolution.getFecruUser()),
                                            commentResolution.getCreatedDate()) : null;
                                }
                            };

    // Compares the comment's author with the given user by equality and raises
    // `NotPermittedException` when they differ.
    private static void ensureCommentAuthoredBy(Comment comment, FecruUser user) {
        final FecruUser author = comment.getUser();
        if (!author.equals(user)) {
            throw new NotPermittedException(String.format("Comment %s is authored by %s, not %s",
                    comment.getPermaId(), author.getUsername(), user.getUsername()));
        }
    }

    // Publishes one comment by its author in an open review and announces it.
    public void postComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment c = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, c.getReview());
                ensureCommentAuthoredBy(c, getEffectiveUser());
                commentManager.publishCommentAndAnnounce(c);

                return null;
            }
        });
    }

    // Publishes all of the effective user's draft comments in the review and announces them.
    public void postComments(final PermId<ReviewData> id) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);

                commentManager.publishDraftCommentsAndAnnounce(review, getEffectiveUser());

                return null;
            }
        });
    }

    // Marks the general comments and every item's comments as read for the effective user. It then
    // builds detailed data with items and sets READ on each top-level comment and its direct
    // replies in that data.
    public DetailedReviewData markAllCommentsAsRead(final PermId<ReviewData> id) {
        return txTemplate.execute(new TxCallback<DetailedReviewData>() {
            public DetailedReviewData doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireMarkAsReadPermission(review);

                unreadManager.markReviewCommentsAsRead(getEffectiveUser(), review);
                for (FileRevisionExtraInfo frx : review.getFrxs()) {
                    unreadManager.markFRXCommentsAsRead(getEffectiveUser(), frx);
                }

                DetailedReviewData data = (DetailedReviewData) buildReviewData(review, true, true);
                List<CommentData> comments = new ArrayList<CommentData>();
                comments.addAll(data.getGeneralComments().comments);
                comments.addAll(data.getVersionedComments().comments);
                for (CommentData c : comments) {
                    c.setReadStatus(CommentData.Status.READ);
                    for (CommentData r : c.getReplies()) {
                        r.setReadStatus(CommentData.Status.READ);
                    }
                }

                return data;
            }
        });
    }

    // Records the read mark with a new `UnreadManager` instance and sets the status in the
    // returned data to READ.
    public CommentData markCommentAsRead(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());

                FecruUser user = getEffectiveUser();
                new UnreadManager().markAsRead(user, c);

                CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.READ);

                return data;
            }
        });
    }

    // Same as marking read, but records and returns LEAVE_UNREAD.
    public CommentData markCommentAsLeaveUnread(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());

                new UnreadManager().markAsLeaveUnread(getEffectiveUser(), c);

                CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.LEAVE_UNREAD);

                return data;
            }
        });
    }

    // Requires an open review with comment permission, and also `hasMarkAsReadPermission`, which
    // adds the not-closed test and passes the user and review to the permission check.
    private void requireMarkAsReadPermission(Review review) throws NotPermittedException {
        requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);

        if (!hasMarkAsReadPermission(review)) {
            throw new NotPermittedException("You do not have permission to change a comment status in the review " +
                    review.getPermaId());
        }
    }

    // Only the author can remove a comment, and only in an open review. The comment is deleted
    // first; then any linked issue is deleted and the key cleared. A failed issue deletion is only
    // logged and does not stop the comment removal.
    public void removeComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);

                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                commentManager.deleteComment(comment);

                // Delete Jira issue if present
                if (!StringUtils.isEmpty(comment.getJiraIssueKey())) {
                    deleteLinkedJiraIssue(comment);
                    comment.setJiraIssueKey(null);
                }
                return null;
            }
        });
    }

    // Looks up the linked issue in the review project's context with a handler that ignores lookup
    // errors. Any exception from the delete call is caught and logged.
    private void deleteLinkedJiraIssue(final Comment comment) {
        JiraIssue jiraIssue = issueService.getJiraIssue(comment.getJiraIssueKey(),
                QueryContextImpl.Builder.newInstance(jiraServerService).project(comment.getReview().getProject()).build(),
                new RemoteExceptionHandler() {
                    public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                        // ignore any errors - we're deleting this regardless
                    }

                    public void acceptException(JiraServer jiraServer, Exception e) {
                        // ignore any errors - we're deleting this regardless
                    }
                });
        try {
            jiraIssue.delete();
        } catch (Exception je) {
            logJiraIssueDeleteFailed(comment, je);
        }
    }

    private void logJiraIssueDeleteFailed(final Comment comment, Exception e) {
        Logs.APP_LOG.warn(
                String.format("Deleting linked Jira issue %s failed (%s). Deleting comment regardless.",
                        comment.getJiraIssueKey(), e.getMessage()), e);
    }

    // A published reply needs a parent that everyone can see; a draft reply does not. A published
    // reply to someone's draft therefore fails with `IllegalArgumentException`, while a draft
    // reply to it is accepted.
    public GeneralCommentData addReply(final PermId<CommentData> commentId, final GeneralCommentData comment) {
        return txTemplate.execute(new TxCallback<GeneralCommentData>() {
            public GeneralCommentData doInTransaction(TransactionStatus status) {
                Comment parent = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, parent.getReview());

                if (!comment.isDraft() && !parent.isVisibleToAll()) {
                    throw new IllegalArgumentException("Can't post replies to drafts.");
                }

                Comment reply = createComment(parent.getReview(), comment);
                parent.addComment(reply);

                commentManager.announceCommentCreation(reply);
                return buildGeneralCommentData(reply, false);
            }
        });
    }

    // Creates the comment owned by the effective user, then applies the full content through
    // `updateComment` so creation and editing share the same field rules.
    private Comment createComment(Review review, CommentData newContent) {
        Comment comment = commentManager.createComment(newContent.getMessage(), review, getEffectiveUser());
        updateComment(newContent, comment);

        return comment;
    }

    // Overwrites the message, the flags and the update time, and rejects any replies in the input.
    // For each metric the old field with that name is removed first. A new field is added only
    // when the metric's config version defines that name, so an undefined name just clears the old
    // value.
    private Comment updateComment(CommentData newContent, Comment comment) {
        comment.setMessage(newContent.getMessage());
        comment.setUpdatedDateTime(System.currentTimeMillis());
        comment.setDefectApproved(newContent.isDefectApproved());
        comment.setDefectRaised(newContent.isDefectRaised());
        comment.setDraft(newContent.isDraft());
        comment.setDeleted(newContent.isDeleted());

        if (newContent.getReplies() != null && newContent.getReplies().size() > 0) {
            throw new IllegalArgumentException("You cannot specify replies when creating a comment via the API");
        }
        Map<String, CustomFieldData> metrics = newContent.getMetrics();
        if (metrics != null) {
            for (Map.Entry<String, CustomFieldData> metric : metrics.entrySet()) {
                CustomField oldField = comment.getFieldByName(metric.getKey());
                if (oldField != null) {
                    comment.removeField(oldField);
                }
                final CustomFieldData fieldData = metric.getValue();
                Map<String, FieldDefinition> commentFields =
                        MetricsManager.INSTANCE.getConfig(fieldData.getConfigVersion()).getCommentFields();
                if (commentFields != null) {
                    final FieldDefinition fd = commentFields.get(metric.getKey());
                    if (fd != null) {
                        final CustomField f = fd.makeCustomField(fieldData.getValue());
                        comment.addField(f);
                    }
                }
            }
        }

        return comment;
    }

    // Converts the metrics config of the given version to data objects. An unknown version raises
    // `NotFoundException`.
    public List<CustomFieldDefData> getMetrics(int metricsVersion) {
        MetricsConfig config = MetricsManager.INSTANCE.getConfig(metricsVersion);
        if (config == null) {
            throw new NotFoundException("Unknown metrics version: " + metricsVersion);
        }
        return MetricsUtil.toSPI(config, metricsVersion);
    }

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id) {
        return getGeneralComments(id, false);
    }

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id, boolean withHtml) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareGeneralComments(review, withHtml);
    }

    // Keeps only the comments visible to the effective user. `renderHtml` controls whether HTML
    // versions are built.
    private List<GeneralCommentData> prepareGeneralComments(Review review, boolean renderHtml) {
        Set<Comment> comments = review.getComments();
        List<GeneralCommentData> commentDatas = new ArrayList<GeneralCommentData>(comments.size());
        for (Comment c : comments) {
            if (c.isVisible(getEffectiveUser())) {
                commentDatas.add(buildGeneralCommentData(c, renderHtml));
            }
        }

        return commentDatas;
    }

    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id) {
        return getVersionedComments(id, false);
    }

    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id, boolean withHtml) {
        FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, frx.getReview());

        List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        prepareVersionedComments(data, frx, withHtml);
        return data;
    }

    /**
     * @param data the list of versioned comments that will be filled
     * @param frx  the file review item we're generating comments for
     */
    private void prepareVersionedComments(List<VersionedLineCommentData> data, FileRevisionExtraInfo frx,
                                          boolean renderHtml) {
        for (FRXComment frxComment : frx.getFrxComments()) {
            if (frxComment.getComment().isVisible(getEffectiveUser())) {
                data.add(buildVersionedLineCommentData(frxComment, renderHtml));
            }
        }
        for (InlineComment inlineComment : frx.getInlineComments()) {
            if (inlineComment.getComment().isVisible(getEffectiveUser())) {
                data.add(buildVersionedLineCommentData(inlineComment, renderHtml));
            }
        }
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id) {
        return getAllRevisionComments(id, false);
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id, boolean withHtml) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        return prepareAllRevisionComments(review, withHtml);
    }

    // Collects the versioned comments of every item of the review into one list, in item order.
    private List<VersionedLineCommentData> prepareAllRevisionComments(Review review, boolean renderHtml) {
        List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            prepareVersionedComments(data, frx, renderHtml);
        }
        return data;
    }

    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId) {
        return getReplies(commentId, false);
    }

    // Like `getComment`, the replies of a draft are shown only to its author.
    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean withHtml) {
        Comment c = getRequiredComment(commentId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());

        if (c.isDraft()) {
            ensureCommentAuthoredBy(c, getEffectiveUser());
        }

        return buildRepliesList(c, withHtml);
    }

    // The filter is built for the named user, but each result is checked against the effective
    // principal's view permission.
    public List<ReviewData> getUncompletedReviewsForUser(String username) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        ReviewFilters reviewFilters = new ReviewFilters(getUser(username));
        Collection<Review> reviews = reviewManager.getMatchingReviews(
                reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.TO_REVIEW), null);

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r)) {
                reviewDataList.add(buildReviewData(r, false, false, permissionCache, transitionCache));
            }
        }

        return reviewDataList;
    }

    // An anonymous caller gets an empty list. An unknown filter id raises
    // `IllegalArgumentException`. The matches pass through a `HashSet`, which drops duplicates and
    // does not keep the manager's order.
    public List<ReviewData> getFilteredReviews(String filter, boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        FecruUser user = getEffectiveUser();
        if (user != null) {
            ReviewFilters reviewFilters = new ReviewFilters(user);

            ReviewFilters.FilterKey filterKey = ReviewFilters.FilterKey.fromId(filter);
            if (filterKey == null) {
                throw new IllegalArgumentException("The filter '" + filter + "' is not defined");
            }
            ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(filterKey);
            if (filterDef == null) {
                throw new RuntimeException("Filter '" + filter + "' not defined");
            }

            Collection<Review> reviews = new HashSet<Review>();
            reviews.addAll(reviewManager.getMatchingReviews(filterDef, null));

            ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
            ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
            ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
            for (Review r : reviews) {
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                    reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
                }
            }
        }

        return reviewDataList;
    }

    // Applies the caller's criteria to the user's custom filter definition and passes the title to
    // the query. An anonymous caller gets an empty list.
    public List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        FecruUser user = getEffectiveUser();
        if (user != null) {
            ReviewFilters reviewFilters = new ReviewFilters(user);
            ReviewFilterDef filterDef = reviewFilters.getCustomFilterDef();

            adjustCustomFilter(filter, filterDef);

            Collection<Review> reviews = reviewManager.getMatchingReviews(filterDef, filter.getTitle());
            ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
            ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
            ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
            for (Review r : reviews) {
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                    reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
                }
            }
        }

        return reviewDataList;
    }

    // A project key must exist and be viewable. The state string is split on commas, so
    // "Review,Summarize" gives two states. Blank user names are skipped, and a named user must
    // exist. The three flags are always copied. Dates apply only when positive, so zero means no
    // bound.
    private void adjustCustomFilter(CustomFilterData filter, ReviewFilterDef filterDef) {
        if (filter.getProject() != null && !"".equals(filter.getProject())) {
            Project project = projectManager.getProjectByKey(filter.getProject());
            if (project == null) {
                throw new NotFoundException("No project found with key " + filter.getProject());
            }

            filterDef.project = project;
            requirePermission(UserActionManager.ACTION_VIEW, project);
        }

        if (filter.getState() != null) {
            filterDef.state = filter.getState().split(",");
        }

        if (!StringUtils.isBlank(filter.getAuthor())) {
            filterDef.author = getUser(filter.getAuthor());
        }

        if (!StringUtils.isBlank(filter.getCreator())) {
            filterDef.creator = getUser(filter.getCreator());
        }

        if (!StringUtils.isBlank(filter.getModerator())) {
            filterDef.moderator = getUser(filter.getModerator());
        }

        if (!StringUtils.isBlank(filter.getReviewer())) {
            filterDef.reviewer = getUser(filter.getReviewer());
        }

        filterDef.orRoles = filter.isOrRoles();
        filterDef.complete = filter.isComplete();
        filterDef.allReviewersComplete = filter.isAllReviewersComplete();

        if (filter.getFromDate() > 0) {
            filterDef.fromDate = filter.getFromDate();
        }

        if (filter.getToDate() > 0) {
            filterDef.toDate = filter.getToDate();
        }
    }

    // Returns fixed version constants; nothing is read at run time.
    public VersionInfo getVersionInfo() {
        return new VersionInfo("4.5.3", "2018-03-21");
    }

    // Checks in order that the review exists, that its state allows deletion, that the caller is a
    // known user, and that they may delete. A false result from the manager becomes a
    // `RuntimeException`.
    public void deleteReview(final PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        if (!review.getState().isDeletable()) {
            throw new IllegalArgumentException("The review " + id + " in the " + review.getState() +
                    " is not deletable. ");
        }

        String action = UserActionManager.ACTION_DELETE;

        FecruUser user = getEffectiveUser();
        if (user == null) {
            throw new IllegalArgumentException("The user '" + getEffectivePrincipal().getUserName() +
                    "' is not a Crucible user.");
        }

        requireReviewPermission(action, review);

        if (!reviewManager.deleteReview(review, user)) {
            throw new RuntimeException("Failed to delete review " + id);
        }
    }

    // Skips workflow warnings by default.
    public ReviewData changeState(PermId<ReviewData> id, String action) {
        return changeState(id, action, true);
    }

    // The action name must be a registered action. After the permission check, the workflow
    // conditions are checked with `skipWarnings` as the force flag; the state then changes without
    // a second permission check. The event carries both the old and the new state.
    public ReviewData changeState(final PermId<ReviewData> id, final String action, final boolean skipWarnings) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                State oldState = review.getState();

                FecruUser user = getEffectiveUser();

                final UserActionManager.Action act = UserActionManager.getInstance().getAction(action);
                if (act == null) {
                    throw new IllegalArgumentException("Action named '" + action + "' is not a valid review action");
                }
                requireReviewPermission(act.getName(), review);
                verifyStateConditions(review, action, user, skipWarnings);
                reviewManager.changeStateWithoutPermissionsCheck(review, act.getName(), user);

                eventPublisher.publish(createReviewStateChangedEvent(review, oldState, user, action));

                return buildReviewData(review, false, false);
            }
        });
    }

    // Maps both model states to data states and attributes the change to the given user.
    private ReviewStateChangedEvent createReviewStateChangedEvent(Review review, State oldState, FecruUser user,
                                                                  String action) {
        return new ReviewStateChangedEventImpl(new PermId(review.getPermaId()),
                spiUtils.modelStateToDataState(oldState), spiUtils.modelStateToDataState(review.getState()),
                action, spiUserUtils.createUserData(user));
    }

    public ReviewData changeState(PermId<ReviewData> id, ReviewService.Action action) {
        return changeState(id, action, true);
    }

    public ReviewData changeState(PermId<ReviewData> id, ReviewService.Action action, boolean skipWarnings) {
        return changeState(id, action.getActionString(), skipWarnings);
    }

    public ReviewData closeReviewWithSummary(final PermId<ReviewData> id, final String message) {
        return closeReviewWithSummary(id, message, true);
    }

    // Runs the close action with the same checks as `changeState`, then stores the summary. The
    // event goes out after the summary is set.
    public ReviewData closeReviewWithSummary(final PermId<ReviewData> id, final String message,
                                             final boolean skipWarnings) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                FecruUser user = getEffectiveUser();

                String action = ReviewService.Action.Close.getActionString();
                State oldState = review.getState();
                requireReviewPermission(action, review);
                verifyStateConditions(review, action, user, skipWarnings);
                reviewManager.changeStateWithoutPermissionsCheck(review, action, user);
                review.setSummary(message);

                eventPublisher.publish(createReviewStateChangedEvent(review, oldState, user, action));

                return buildReviewData(review, false, false);
            }
        });
    }

    // Passes `force` through to the workflow validator unchanged.
    private void verifyStateConditions(Review review, String action, FecruUser user, boolean force) {
        workflowConditionValidator.validateTransition(review, action, user, force);
    }

    public void completeReview(PermId<ReviewData> id, boolean complete) {
        completeReview(id, complete, true);
    }

    // Picks the complete or uncomplete action from the flag, checks its permission and workflow
    // conditions, then records the change for the effective user.
    public void completeReview(PermId<ReviewData> id, boolean complete, boolean skipWarnings) {
        txTemplate.execute(status -> {
            Review review = getRequiredReview(id);

            final FecruUser user = getEffectiveUser();
            final String requiredAction = complete ? UserActionManager.ACTION_COMPLETE
                    : UserActionManager.ACTION_UNCOMPLETE;

            requireReviewPermission(requiredAction, review);
            verifyStateConditions(review, requiredAction, user, skipWarnings);

            reviewManager.completeReview(review, user, complete);

            return null;
        });
    }

    public List<ReviewData> getChildReviews(PermId<ReviewData> id) {
        return getChildReviews(id, false);
    }

    // Each child review is included only if the principal may view it, in addition to the parent
    // check.
    public List<ReviewData> getChildReviews(PermId<ReviewData> id, boolean details) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        Collection<Review> reviews = review.getChildReviews();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r)) {
                reviewDataList.add(buildReviewData(r, details, false));
            }
        }

        return reviewDataList;
    }

    // Checks no permission. The review's suggested key is linked only when the issue lookup
    // returns a result. A remote failure is logged and leaves the review unlinked.
    public void tryAutomaticJiraLinking(PermId<ReviewData> id) {
        txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(final TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                String jiraIssueKey = review.getBestSuggestedJiraIssueKey();
                if (jiraIssueKey != null) {
                    try {
                        QueryContext queryContext = QueryContextImpl.Builder
                                .newInstance(jiraServerService).project(review.getProject()).build();
                        if (issueService.getJiraIssueAggregateExceptions(jiraIssueKey, queryContext) != null) {
                            review.setJiraIssueKey(jiraIssueKey);
                        }
                    } catch (RemoteJiraException e) {
                        // Something went wrong while looking up the JIRA issue, just log and continue
                        Logs.APP_LOG.debug(e.getMessage(), e);
                        Logs.APP_LOG.warn("Could not link issue key: '" + jiraIssueKey + "' to review: '" +
                                review.getPermaId() + "' due to: " + e.getMessage());
                    }
                }
                return null;
            }
        });
    }

    // Walks the review's revisions and handles each "PATCH:" source once, recorded in
    // `parsedSources`. For each available patch source it lists the active patches with name,
    // date, anchor and content URL, grouped under that source.
    public List<PatchGroupData> getReviewPatches(PermId<ReviewData> id) {
        return txTemplate.execute(status -> {
            final Review review = getRequiredReview(id);
            requireReviewPermission(UserActionManager.ACTION_VIEW, review);

            final Set<String> parsedSources = Sets.newHashSet();
            final List<PatchGroupData> patchGroups = new ArrayList<>();
            for (CrucibleRevision revision : review.getRevisions()) {
                String sourceName = revision.getSourceName();
                if (sourceName.startsWith("PATCH:") && !parsedSources.contains(sourceName)) {
                    final Source source = tryGetSource(sourceName);
                    parsedSources.add(sourceName);
                    if (source instanceof PatchSource && source.isAvailable()) {
                        List<PatchData> patchData = new ArrayList<PatchData>();
                        for (Patch patch : patchManager.getActivePatchesForSource(source.getName())) {
                            final UploadItem ui = patch.getUploadItem();
                            // The anchor data uses the revision that first brought this source
                            // into the loop.
                            final AnchorData anchor = patch.isAnchored() ? makeAnchordPatchData(patch, revision) : null;
                            final String patchUrl = spiUtils.createPatchContentUrlFromPatch(patch);
                            patchData.add(new PatchData(patch.getId(), ui.getOriginalName(), ui.getCreateDate(),
                                    anchor, patchUrl));
                        }
                        patchGroups.add(new PatchGroupData(patchData, sourceName, source.getDisplayName()));
                    }
                }
            }
            return patchGroups;
        });
    }

    // Includes only the fields that the comment's definitions name and that hold a value, using
    // human-readable values.
    private Map<String, CustomFieldData> buildMetrics(Comment c) {
        Map<String, CustomFieldData> metrics = new HashMap<String, CustomFieldData>();
        for (String name : c.getFieldDefinitions().keySet()) {
            CustomField cf = c.getFieldByName(name);
            if (cf != null) {
                metrics.put(name, new CustomFieldData(cf.getConfigVersion(), cf.getHrValue()));
            }
        }
        return metrics;
    }

    // Requires a review that is not closed and comment permission for the current principal and
    // user.
    private boolean hasMarkAsReadPermission(Review review) {
        return review.isNotClosed() && permissionManager.canPrincipalDoAction(
                review.getProject().getPermissionScheme(), effectiveUserProvider.getEffectivePrincipal(),
                effectiveUserProvider.getEffectiveUser(), UserActionManager.ACTION_COMMENT, review);
    }

    // When the user cannot change read marks, for example on a closed review, every comment is
    // reported as READ.
    private CommentData.Status getReadStatus(FecruUser user, Comment comment) {
        if (!hasMarkAsReadPermission(comment.getReview())) {
            return CommentData.Status.READ;
        }

        CommentReadStatus.Status status = comment.getReadStatusValue(user);
        switch (status) {
            case LEAVE_UNREAD:
                return CommentData.Status.LEAVE_UNREAD;
            case READ:
                return CommentData.Status.READ;
            case UNREAD:
                return CommentData.Status.UNREAD;
        }
        // One of the cases above should be invoked
        throw new IllegalArgumentException(
                "Comment status " + status + " cannot be mapped to an API comment status");
    }

    // Item-level comments carry no from or to line ranges.
    private VersionedLineCommentData buildVersionedLineCommentData(
            FRXComment frxComment, boolean withHtml) {
        FileRevisionExtraInfo frx = frxComment.getFrx();
        Comment comment = frxComment.getComment();
        FecruUser user = comment.getUser();

        return new VersionedLineCommentData(new PermId<ReviewItemData>(frx.getPermaId()), comment.getMessage(),
                withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null, comment.isDraft(),
                comment.isDeleted(), comment.isDefectRaised(), comment.isDefectApproved(),
                getReadStatus(getEffectiveUser(), comment), spiUtils.createUserData(user),
                comment.getCreateDate(), null, null, comment.getPermaId(), buildRepliesList(comment, withHtml),
                buildMetrics(comment), getReplyToCommentPermId(comment));
    }

    // Line range details are sorted by their item revisions' order, ascending. The from and to
    // ranges are also passed on their own.
    private VersionedLineCommentData buildVersionedLineCommentData(
            InlineComment inlineComment, boolean withHtml) {
        FileRevisionExtraInfo frx = inlineComment.getFrx();
        Comment comment = inlineComment.getComment();
        FecruUser user = comment.getUser();

        List<InlineCommentRevisionDetail> revDetails = new ArrayList<InlineCommentRevisionDetail>(inlineComment
                .getDetails());
        Collections.sort(revDetails, new Comparator<InlineCommentRevisionDetail>() {
            public int compare(InlineCommentRevisionDetail d1, InlineCommentRevisionDetail d2) {
                return d1.getFrxRevision().getOrder() - d2.getFrxRevision().getOrder();
            }
        });
        List<VersionedLineCommentData.LineRangeDetail> details =
                new ArrayList<VersionedLineCommentData.LineRangeDetail>();
        for (InlineCommentRevisionDetail detail : revDetails) {
            details.add(new VersionedLineCommentData.LineRangeDetail(
                    detail.getFrxRevision().getRevision().getRevision(), detail.getLineRange()));
        }
        InlineCommentRevisionDetail fromDetail = inlineComment.getFromDetail();
        InlineCommentRevisionDetail toDetail = inlineComment.getToDetail();

        final VersionedLineCommentData vlcd = new VersionedLineCommentData(new PermId<ReviewItemData>(frx.getPermaId()),
                comment.getMessage(), withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null,
                comment.isDraft(), comment.isDeleted(), comment.isDefectRaised(), comment.isDefectApproved(),
                getReadStatus(getEffectiveUser(), comment), spiUtils.createUserData(user),
                comment.getCreateDate(), fromDetail == null ? null : fromDetail.getLineRange(),
                toDetail == null ? null : toDetail.getLineRange(), comment.getPermaId(),
                buildRepliesList(comment, withHtml), buildMetrics(comment), getReplyToCommentPermId(comment));
        vlcd.setLineRanges(details);

        return vlcd;
    }

    // Replies are built by `buildRepliesList`, which calls back into this method, so a whole reply
    // tree is built.
    private GeneralCommentData buildGeneralCommentData(Comment c, boolean withHtml) {
        FecruUser user = c.getUser();
        GeneralCommentData commentData =
                GeneralCommentData.builder()
                        .setMessage(c.getMessage())
                        .setMessageAsHtml(withHtml ? renderer.render(c.getMessage(), makeContext(c)) : null)
                        .setDraft(c.isDraft())
                        .setDeleted(c.isDeleted())
                        .setDefectRaised(c.isDefectRaised())
                        .setDefectApproved(c.isDefectApproved())
                        .setReadStatus(getReadStatus(getEffectiveUser(), c))
                        .setUser(spiUtils.createUserData(user))
                        .setCreateDate(c.getCreateDate())
                        .setPermaId(c.getPermaId())
                        .setReplies(buildRepliesList(c, withHtml))
                        .setMetrics(buildMetrics(c))
                        .setParentCommentPermId(getReplyToCommentPermId(c))
                        .build();

        return commentData;
    }

    // Rendering uses the review and the project's default repository name when that is a
    // repository.
    private CrucibleRenderContext makeContext(Comment c) {
        final String repo = c.getReview().getProject().getDefaultRepositoryNameIfFisheyeRepository();
        return (CrucibleRenderContext) renderer.setupRenderContextProperties(new CrucibleRenderContext(
                c.getReview(), " ", null, repo));
    }

    private String getReplyToCommentPermId(Comment c) {
        Comment replyTo = c.getReplyToComment();
        return replyTo == null ? null : replyTo.getPermaId();
    }

    /**
     * @param renderHtml true to also render the reply messages as HTML
     */
    private List<GeneralCommentData> buildRepliesList(Comment comment, boolean renderHtml) {
        Set<Comment> replies = comment.getComments();
        List<GeneralCommentData> repliesData = new ArrayList<GeneralCommentData>(replies.size());
        for (Comment c : replies) {
            if (!c.isDeleted() && (!c.getDraft() || c.getUser().equals(getEffectiveUser()))) {
                repliesData.add(buildGeneralCommentData(c, renderHtml));
            }
        }

        return repliesData;
    }

    private enum ReviewerStatus {ALL, COMPLETED, UNCOMPLETED}

    // Runs the view check and the reviewer selection in one transaction.
    private Set<ReviewerData> getReviewers(final PermId<ReviewData> id, final ReviewerStatus reviewerStatus) {
        return txTemplate.execute(new TxCallback<Set<ReviewerData>>() {
            public Set<ReviewerData> doInTransaction(TransactionStatus status) {
                Review r = getRequiredReview(id);
                requireReviewPermission(UserActionManager.ACTION_VIEW, r);
                return prepareReviewersData(r, reviewerStatus);
            }
        });
    }

    // Only participants flagged as reviewers are considered; the status filter then picks all,
    // finished or unfinished ones.
    private Set<ReviewerData> prepareReviewersData(Review review, ReviewerStatus reviewerStatus) {
        Set<ReviewerData> reviewers = new HashSet<ReviewerData>();
        for (ReviewParticipant u : review.getParticipants()) {
            if (u.isReviewer()) {
                switch (reviewerStatus) {
                    case ALL:
                        reviewers.add(spiUtils.createReviewerData(u));
                        break;
                    case COMPLETED:
                        if (u.isAllComplete()) {
                            reviewers.add(spiUtils.createReviewerData(u));
                        }
                        break;
                    case UNCOMPLETED:
                        if (!u.isAllComplete()) {
                            reviewers.add(spiUtils.createReviewerData(u));
                        }
                        break;
                }
            }
        }

        return reviewers;
    }

    public Set<ReviewerData> getAllReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.ALL);
    }

    public Set<ReviewerData> getCompletedReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.COMPLETED);
    }

    public Set<ReviewerData> getUncompletedReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.UNCOMPLETED);
    }

    // A caller with file-modification permission can add any licensed users the project allows as
    // reviewers. Without it, a user can only add themselves: the list must hold just their own
    // username and the review must allow joining. Anonymous callers are refused.
    public void addReviewers(final PermId<ReviewData> id, final String[] userNames) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws DbException {
                Review review = getRequiredReview(id);
                if (hasReviewPermission(UserActionManager.ACTION_MOD_FILES, review)) {
                    for (String userName : userNames) {
                        FecruUser user = getLicensedUser(userName);
                        if (!projectManager.isAllowedReviewer(review.getProject(), user)) {
                            throw new NotPermittedException(String.format("User %s is not in the list of allowed " +
                                    "reviewers for project %s and therefore cannot be added to review %s. " +
                                    "No reviewers added.", user.getUsername(), review.getProject().getProjKey(),
                                    review.getPermaId()));
                        }
                        // Read before `addReviewer`, because afterwards the user is a reviewer
                        // either way. Only new reviewers of a review in a review state are
                        // notified.
                        boolean existingReviewer = review.isReviewer(user);
                        ReviewParticipant reviewParticipant = reviewManager.addReviewer(review, user);
                        if (!reviewParticipant.isReviewer()) {
                            throw new IllegalArgumentException("Could not add reviewer '" + userName +
                                    "' as they are already the author and/or moderator.");
                        }
                        if (review.getState().isReviewState() && !existingReviewer) {
                            notificationManager.noteGeneralMsg(review,
                                    effectiveUserProvider.getEffectiveUser(), user,
                                    "You have been added as a reviewer in " + review.getPermaId());
                        }
                    }
                } else {
                    // Without the permission, the current user may only join the review themselves, if the review allows it.
                    if (getEffectiveUser() == null) {
                        throw new NotPermittedException("Anonymous user cannot add reviewers to a review.");
                    } else if (userNames.length != 1 || !getEffectiveUser().getUsername().equals(userNames[0]) ||
                            !review.isAllowReviewerToJoin() ||
                            !projectManager.isAllowedReviewer(review.getProject(), getEffectiveUser())) {
                        throw new NotPermittedException("You do not have permission to join this review.");
                    }
                    ReviewParticipant reviewParticipant = reviewManager.addReviewer(review, getEffectiveUser());
                    if (!reviewParticipant.isReviewer()) {
                        throw new IllegalArgumentException("Could not add reviewer '" + userNames[0] +
                                "' as they are already the author and/or moderator.");
                    }
                }

                return null;
            }
        });
    }

    // Requires a licensed user and throws `NotFoundException` otherwise.
    private FecruUser getLicensedUser(String username) throws DbException {
        FecruUser user = userManager.getLicensedUser(username);
        if (user == null) {
            throw new NotFoundException("The user named '" + username + "' is not a Crucible user.");
        }

        return user;
    }

    // Unlike `getLicensedUser`, any existing user is accepted.
    private FecruUser getUser(String username) throws DbException {
        FecruUser user = userManager.getUser(username);
        if (user == null) {
            throw new NotFoundException("The user named '" + username + "' does not exist.");
        }

        return user;
    }

    // Removing a user who is not a reviewer changes nothing. A removed reviewer is notified only
    // when the review is in a review state.
    public void removeReviewer(final PermId<ReviewData> id, final String userName) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FecruUser user = getUser(userName);
                if (review.isReviewer(user)) {
                    review.removeReviewer(user);
                    if (review.getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(review,
                                effectiveUserProvider.getEffectiveUser(), user,
                                "You have been removed as a reviewer in " + review.getPermaId());
                    }
                }
                return null;
            }
        });
    }

    // Saves the reminder event in the current session, then notifies its default recipients and
    // returns them as user data.
    public List<UserData> remindIncompleteReviewers(final PermId<ReviewData> id) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FecruUser currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(currentUser, review);
                HibernateUtil.currentSession().save(notification);

                Collection<FecruUser> recipients = notification.getDefaultRecipients();
                notification.doNotify(recipients);

                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                for (FecruUser user : recipients) {
                    recipientData.add(spiUserUtils.createUserData(user));
                }

                return recipientData;
            }
        });
    }

    // Unknown users and users who are not participants are dropped without error, and only the
    // users actually notified are returned.
    public List<UserData> remindIncompleteReviewers(final PermId<ReviewData> id,
                                                    final List<String> recipients, final String message) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FecruUser currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(currentUser, review);
                notification.setMessage(message);
                HibernateUtil.currentSession().save(notification);

                List<FecruUser> recipientUsers = new ArrayList<FecruUser>(recipients.size());
                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                for (String username : recipients) {
                    FecruUser user = userManager.getLicensedUser(username);
                    if (user != null && review.getParticipant(user) != null) {
                        recipientUsers.add(user);
                        recipientData.add(spiUserUtils.createUserData(user));
                    }
                }
                notification.doNotify(recipientUsers);

                return recipientData;
            }
        });
    }

    // Returns the principal's permission for the named action on the review.
    public boolean hasPermission(PermId<ReviewData> id, String actionName) throws NotFoundException {
        Review review = getRequiredReview(id);
        return hasReviewPermission(actionName, review);
    }

    public String extractReviewTitle(String text) {
        return ReviewUtil.extractReviewTitle(text);
    }

    /////////////////// permission methods ////////////////////////

    protected boolean hasReviewPermission(String actionName, Project project) {
        PermissionScheme ps = project.getPermissionScheme();
        return permissionManager.canPrincipalDoAction(ps, getEffectivePrincipal(), null, actionName, null);
    }

    private boolean hasReviewPermission(String actionName, Review review) {
        PermissionScheme ps = review.getProject().getPermissionScheme();
        return permissionManager.canPrincipalDoAction(ps, getEffectivePrincipal(), null, actionName, review);
    }

    // Cached variant used by the list methods; the cache is shared within one call.
    private boolean hasReviewPermission(String actionName, Review review,
                                        ReviewUtil.ActionAllowedCache permissionsCache) {
        return ReviewUtil.principalCanDoReviewAction(getEffectivePrincipal(), actionName, review, permissionsCache);
    }

    // On denial the message uses the action's display name and the project name.
    private void requirePermission(String actionName, Project project) {
        if (!hasReviewPermission(actionName, project)) {
            UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName() +
                    " in project " + project.getName());
        }
    }

    private void requireReviewPermission(String actionName, Review review) {
        if (!hasReviewPermission(actionName, review)) {
            UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName() +
                    " the review " + review.getPermaId());
        }
    }

    // The state is checked first, so a review outside the draft, open and trash states fails with
    // `IllegalStateException` even for a caller who has the permission.
    private void requireOpenReviewPermission(String actionName, Review review) {
        if (!review.getState().isDraftMetaState() && !review.getState().isOpenMetaState() &&
                !review.getState().isTrashMetaState()) {
            throw new IllegalStateException(String.format(
                    "Review %s must be in draft, open or abandoned to perform action %s.",
                    review.getPermaId(), actionName));
        }

        requireReviewPermission(actionName, review);
    }
}
