/*
 * Anchors a patch's file revisions to a repository source by working out which repository path the
 * patch's file paths sit under, and records the result on the patch and on each revision's details
 * map. A single source goes through anchorPatch; several go through findSourceAndAnchorPatch,
 * which orders them, asks getBestAnchorCandidateForRepo for the best root in each and tries
 * anchorPatchRevisions until one works or the EggTimer expires. anchorPatchRevisions resolves each
 * revision's from-side revision in the repository, checks the content against the patch and only
 * then writes the anchor state. ensurePatchesValidated later re-runs that step for anchored
 * patches whose revisions lack the validated flag. Writes to patch state are preceded by
 * HibernateUtil.ensureTransaction.
 */
package com.evbevex.crucible.util;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.Pair;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * PatchAnchorHelper
 * <p/>
 * This little helper anchors patches to a repository
 */
public class PatchAnchorHelper
{
    private final ContentManager contentManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final RecentlyVisitedManager recentlyVisitedManager;
    /**
     * Returned by findSourceAndAnchorPatch when every revision is an addition, because there is no
     * existing path to match against a repository.
     */
    @VisibleForTesting
    static final String ONLY_ADDED_REVISION_ANCHOR_ERROR_MSG =
            "Patch contains added revisions only. You have to specify repository to which it should be anchored.";

    /**
     * Shared result with no source whose worked and timeExpired flags are both false.
     */
    public static final PatchAnchorResult SOURCE_FIND_ERROR =
            PatchAnchorResult.error("Couldn't find source to anchor the patch");

    public PatchAnchorHelper(ContentManager contentManager, EffectiveUserProvider effectiveUserProvider,
            RecentlyVisitedManager recentlyVisitedManager)
    {
        this.contentManager = contentManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.recentlyVisitedManager = recentlyVisitedManager;
    }

    /**
     * Keys in each CrucibleRevision's details map: the two flags hold the string "true", the path
     * and revision keys hold the matched repository revision's path and revision.
     */
    public static final String ANCHORED = "ANCHORED";
    public static final String ANCHORED_PATH = "ANCHORED_PATH";
    public static final String ANCHORED_REVISION = "ANCHORED_REV";
    public static final String ANCHORED_VALIDATED = "ANCHORED_VALIDATED";

    /**
     * Starts every failure message except the time-out message built without a source.
     */
    private static final String FAILURE_PREFIX = "Crucible tried to anchor your patch to ";

    /**
     * Orders roots by matched-path count, highest first, then by path ascending; for example
     * (a,3), (b,5), (c,5) sorts to b, c, a.
     */
    public static final Comparator<Pair<Path, Integer>> ROOTS_COMPARATOR = (p1, p2) ->
    {
        // Sort first by the number of paths that would match underneath, then by the path name
        int result = p2.getSecond().compareTo(p1.getSecond());
        if (result != 0)
        {
            return result;
        }

        return p1.getFirst().compareTo(p2.getFirst());
    };

    /**
     * Clears the patch-level anchor fields and every revision's anchor keys, including the
     * validated flag.
     */
    public void unanchorPatch(Patch patch) throws IOException, DbException
    {
        HibernateUtil.ensureTransaction();
        patch.setAnchored(false);
        patch.setAnchorPath(null);
        patch.setAnchorSource(null);
        patch.setStripCount(null);

        unanchorRevisions(patch, true);
    }

    /**
     * With invalidate false the validated flag is set to "true" rather than removed, so
     * ensurePatchesValidated, which needs "true" on every revision, will not try to re-anchor this
     * patch.
     */
    private void unanchorRevisions(Patch patch, boolean invalidate) throws IOException, DbException
    {
        HibernateUtil.ensureTransaction();
        for (CrucibleRevision fr : patch.getFileRevisions())
        {
            fr.getDetails().remove(ANCHORED);
            fr.getDetails().remove(ANCHORED_PATH);
            fr.getDetails().remove(ANCHORED_REVISION);
            if (invalidate)
            {
                fr.getDetails().remove(ANCHORED_VALIDATED);
            }
            else
            {
                fr.getDetails().put(ANCHORED_VALIDATED, String.valueOf(true));
            }
        }
    }

    /**
     * @param patch the patch which gets checked
     * @return true if patch contains new revisions only, false otherwise
     */
    private boolean isPatchContainingNewRevisionsOnly(Patch patch)
    {
        // allMatch is true on an empty stream, so a patch with no file revisions counts as
        // added-only.
        return patch.getFileRevisions().stream().allMatch(CrucibleRevision::isAdded);
    }

    public PatchAnchorResult anchorPatch(Patch patch, PatchSource patchSource, Source source) throws IOException
    {
        return anchorPatch(patch, patchSource, source, EggTimer.UNLIMITED_TIMER);
    }

    /**
     * Anchors to one given source; the timer bounds the repository search.
     */
    public PatchAnchorResult anchorPatch(Patch patch, PatchSource patchSource, Source source,
            EggTimer timer) throws IOException
    {
        // The check also requires a RepositorySource, which makes the cast on the added-only path
        // below succeed.
        if (!isSourceAvailable(source))
        {
            return PatchAnchorResult.error(String.format("Can't anchor patch by id %d to source %s",
                    patch.getId(), source.getName()));
        }

        // An added-only patch has no from-side revisions to resolve, so it is anchored at the
        // empty path with no stripping, and no per-revision path or revision is recorded.
        if (isPatchContainingNewRevisionsOnly(patch))
        {
            patch.setAnchored(true);
            patch.setAnchorPath("");
            patch.setAnchorSource(source.getName());
            patch.setStripCount(0);
            for (CrucibleRevision fr : patch.getFileRevisions())
            {
                fr.getDetails().put(ANCHORED, String.valueOf(true));
                fr.getDetails().put(ANCHORED_VALIDATED, String.valueOf(true));
            }
            return PatchAnchorResult.success((RepositorySource) source);
        }

        // Same search as for many sources, with a one-element list and no primary source.
        return findSourceAndAnchorPatch(patch, patchSource, Collections.singletonList(source), timer, null);
    }

    public PatchAnchorResult findSourceAndAnchorPatch(final Patch patch, PatchSource patchSource,
            final Iterable<Source> sources, EggTimer timer, @Nullable Source maybePrimarySource)
            throws IOException
    {
        // Holds the most recent attempt, successful or not, so its error can be reported if
        // nothing works.
        PatchAnchorResult attemptedAnchor = null;
        // Unlike anchorPatch, the search refuses added-only patches, since there is no path to
        // pick a repository by.
        if (isPatchContainingNewRevisionsOnly(patch))
        {
            return PatchAnchorResult.error(ONLY_ADDED_REVISION_ANCHOR_ERROR_MSG);
        }

        // Copying into a sorted set also drops any sources the comparator ranks as equal, keeping
        // only the first of each.
        Iterable<Source> sortedSources = ImmutableSortedSet.copyOf(
                new SourceRelevanceComparator(patch, maybePrimarySource, getUsersRecentlyVisitedRepositories()),
                sources);

        for (Source source : sortedSources)
        {
            // Skipping non-repository sources here is what makes the cast on the next line
            // succeed.
            if (!isSourceAvailable(source))
            {
                continue;
            }

            // Null means no root in this repository matched any patch path.
            final AnchorCandidate candidate = getBestAnchorCandidateForRepo((RepositorySource) source, patch, timer);

            // if we can't find any possible anchor locations for this repository continue to next one
            if (candidate != null)
            {
                // Try to anchor to that location
                attemptedAnchor = anchorPatchRevisions(patch,
                        patchSource,
                        candidate.anchorSource,
                        candidate.stripCount,
                        candidate.anchorPath);
                // A failed attempt leaves the loop going, and the next attempt overwrites it, so
                // only the last failure is reported.
                if (attemptedAnchor.worked)
                {
                    // If it worked we're done
                    break;
                }
            }

            // Check to see if we have timed out
            if (timer.isTimeExpired())
            {
                // The timer is checked only between sources, so one source's anchoring can run
                // past expiry.
                break;
            }
        }

        if (attemptedAnchor != null && attemptedAnchor.worked)
        {
            return attemptedAnchor;
        }

        // Without a time-out, a failure with no attempts names the source only when exactly one
        // source was sorted, counting unavailable ones; otherwise the last attempt's own error is
        // returned.
        if (!timer.isTimeExpired())
        {
            //return attemptedAnchor for diagnostic information
            return attemptedAnchor == null
                    ? PatchAnchorResult.error(
                    getNoPathsMessage(Iterables.size(sortedSources) == 1 ? Iterables.getOnlyElement(sortedSources) : null))
                    : attemptedAnchor;
        }

        // We found nothing and timed out
        if (attemptedAnchor == null)
        {
            // Timed out after a failed attempt: the result names that attempt's source but
            // replaces its error with the time-out message.
            return PatchAnchorResult.timeOut(null, getTimedOutMessage(null));
        }

        // We found something but timed out
        return PatchAnchorResult.timeOut(attemptedAnchor.anchorSource,
                getTimedOutMessage(attemptedAnchor.anchorSource));
    }

    /**
     * Collects the entity ids of repositories the effective user visited recently, for the
     * relevance ordering.
     */
    private Set<String> getUsersRecentlyVisitedRepositories()
    {
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();
        final List<RecentlyVisitedItem> recentRepos =
                recentlyVisitedManager.getHistory(RecentlyVisitedItem.Type.REPOSITORY, principal);
        return recentRepos.stream()
                .map(RecentlyVisitedItem::getEntityId)
                .collect(Collectors.toSet());
    }

    /**
     * True only for available RepositorySource instances; callers rely on it before casting.
     */
    private boolean isSourceAvailable(Source source)
    {
        return source instanceof RepositorySource && source.isAvailable();
    }

    /**
     * One anchoring option: the repository, the root path in it, and how many leading components
     * to strip from patch paths.
     */
    static class AnchorCandidate
    {
        RepositorySource anchorSource;
        String anchorPath;
        int stripCount;

        AnchorCandidate(RepositorySource anchorSource, String anchorPath, int stripCount)
        {
            this.anchorSource = anchorSource;
            this.anchorPath = anchorPath;
            this.stripCount = stripCount;
        }
    }

    /**
     * This will return the best possible anchor location for a repository passed in. The best possible anchor location
     * for a repository is defined as the path with the most number of file revisions underneath it declared in the
     * patch that was passed in.
     *
     * @param source to check against
     * @param patch the patch with the revisions needed
     * @param eggTimer used to time out if it takes too long to search the repository
     * @return the best possible anchor location for a repository or null if none can be found
     * @throws IOException
     */
    AnchorCandidate getBestAnchorCandidateForRepo(RepositorySource source, Patch patch,
            EggTimer eggTimer) throws IOException
    {
        RevisionCache<? extends ChangeSet> revisionCache = source.getRepoEngine().getRevisionCache();
        // First is the strip count shared by every root, second maps each root path to how many
        // patch paths matched under it.
        Pair<Integer, Map<Path, Integer>> rootsPair = source.getRootPaths(patch, eggTimer);
        int stripCount = rootsPair.getFirst();

        Set<Path> roots = rootsPair.getSecond().keySet();

        // Find the root directory with the most hits AND most recent commit to break ties
        long latest = 0;
        // Starting at zero means a root needs at least one match to be chosen, so the result is
        // null when every count is zero.
        int matchedPaths = 0;
        AnchorCandidate bestCandidate = null;

        for (Path root : roots)
        {
            int currentMatchedPaths = rootsPair.getSecond().get(root);
            // Example: counts a=2, b=3, c=3 in iteration order; a is taken, b replaces it, and c
            // replaces b only if its subtree's latest date is later than b's.
            if (currentMatchedPaths > matchedPaths)
            {
                // latest is reset to the new leader's date so later ties are compared against it.
                latest = getDateFor(root, revisionCache);
                matchedPaths = currentMatchedPaths;
                bestCandidate = new AnchorCandidate(source, root.toString(), stripCount);
            }
            else if (currentMatchedPaths == matchedPaths && currentMatchedPaths > 0)
            {
                // Roots without any matched paths are never taken as a tie-break candidate
                // If we have a tie on hits, then take the most recent commit in the sub tree
                final long date = getDateFor(root, revisionCache);
                if (date > latest)
                {
                    latest = date;
                    bestCandidate = new AnchorCandidate(source, root.toString(), stripCount);
                }
            }

            // On expiry the best root found so far is returned, even if not every root was
            // checked.
            if (eggTimer.isTimeExpired())
            {
                return bestCandidate;
            }
        }

        return bestCandidate;
    }

    /**
     * Latest date in the directory's subtree, or -1 when the cache has no entry or the range has
     * no maximum, so a root with a known date wins a tie against one without.
     */
    private long getDateFor(Path path, RevisionCache<? extends ChangeSet> revisionCache)
    {
        DirInfo dirInfo = revisionCache.findDirInfo(path);
        if (dirInfo == null)
        {
            return -1;
        }
        return dirInfo.getSubTreeDateRange().getMax().getOrElse(-1L);
    }

    /**
     * Fails without writing anchor state unless at least one revision resolves in the repository
     * and every resolved one matches the patch content.
     */
    public PatchAnchorResult anchorPatchRevisions(Patch patch, PatchSource patchSource, RepositorySource anchorSource,
            int stripCount, String anchorPath) throws IOException
    {
        // Maps each anchored path to the from-side revision taken from the patch's diff info, for
        // revisions whose revision string ends in "F".
        Map<Path, RevisionIdentifier> patchRevisions = new HashMap<>();
        for (CrucibleRevision fr : patch.getFileRevisions())
        {
            boolean from = fr.getRevision().endsWith("F");
            DiffRevisionInfo dri = patch.getDiffRevisionInfo(fr);
            if (from && dri != null)
            {
                Path path = getAnchoredPath(fr.getPath(), anchorPath, stripCount);
                RevisionIdentifier revision = new RevisionIdentifier(dri.getFromRevisionName(), dri.getFromRevisionType());
                patchRevisions.put(path, revision);
            }
        }
        Map<Path, String> revsForPaths = anchorSource.getRepoEngine().getRevisionCache()
                .resolveRevisionsForPatch(patchRevisions);
        // Nothing resolved: fail. If the patch is already anchored to this same source, its
        // revision anchors are cleared but marked validated, and the patch-level fields stay set.
        if (revsForPaths == null || revsForPaths.isEmpty())
        {
            if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
            {
                // Wipe the previous anchoring
                unanchorRevisions(patch, false);
            }
            return PatchAnchorResult.error(anchorSource, getNoRevisionsMessage(anchorSource, anchorPath));
        }

        // Links each patch revision to the repository revision it matched.
        Map<CrucibleRevision, CrucibleRevision> revsForFrs = new HashMap<>();
        for (CrucibleRevision fr : patch.getFileRevisions())
        {
            Path path = null;
            String revisionString = null;
            boolean from = fr.getRevision().endsWith("F");
            DiffRevisionInfo dri = patch.getDiffRevisionInfo(fr);
            if (from && dri != null)
            {
                path = getAnchoredPath(fr.getPath(), anchorPath, stripCount);
                revisionString = revsForPaths.get(path);
            }

            // Skipped when the revision does not end in "F", has no diff info or did not resolve;
            // only the last case is logged.
            if (revisionString == null)
            {
                if (path != null)
                {
                    Logs.APP_LOG.debug("No revision found for patch at '" + path + "' for patch "
                            + patch.getId());
                }
                continue;
            }

            // path is not null here, because revisionString is only set in the branch that sets
            // path.
            CrucibleRevision candidateAnchor = contentManager.getCrucibleRevision(anchorSource, path.getPath(),
                    revisionString);
            // A resolved revision the content manager cannot find is skipped without failing.
            if (candidateAnchor != null)
            {
                boolean contentValid = false;
                // An exception during validation counts as a conflict and is logged at debug
                // level.
                try
                {
                    contentValid = patchSource.validateAnchorContent(anchorSource, fr, candidateAnchor);
                }
                catch (Exception e)
                {
                    Logs.APP_LOG.debug("Anchoring to '" + anchorSource.getName()
                            + "' found conflicts with patch contents", e);
                }
                // One conflicting revision fails the whole anchoring and discards earlier matches.
                if (!contentValid)
                {
                    if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
                    {
                        // Wipe the previous anchoring
                        unanchorRevisions(patch, false);
                    }
                    return PatchAnchorResult.error(anchorSource,
                            getConflictMessage(anchorSource, path, revisionString));
                }
                revsForFrs.put(fr, candidateAnchor);
            }
        }

        // Every resolved revision was missing from the content manager: fail, with the same
        // clearing as above.
        if (revsForFrs.isEmpty())
        {
            if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
            {
                // Wipe the previous anchoring
                unanchorRevisions(patch, false);
            }
            return PatchAnchorResult.error(anchorSource, getNoRevisionsMessage(anchorSource, anchorPath));
        }

        // Rechecked just before writing; this failure leaves any existing anchor untouched.
        if (!anchorSource.isAvailable())
        {
            return PatchAnchorResult.error(anchorSource, getAnchorUnavailableMessage(anchorSource));
        }

        HibernateUtil.ensureTransaction();
        patch.setAnchored(true);
        patch.setAnchorSource(anchorSource.getName());

        patch.setStripCount(stripCount);
        patch.setAnchorPath(anchorPath);
        // Every revision is marked anchored and validated, including unmatched ones, whose path
        // and revision keys are removed so values from an earlier anchor don't linger.
        for (CrucibleRevision fr : patch.getFileRevisions())
        {
            fr.getDetails().put(ANCHORED, String.valueOf(true));
            fr.getDetails().put(ANCHORED_VALIDATED, String.valueOf(true));
            CrucibleRevision anchorRevision = revsForFrs.get(fr);
            if (anchorRevision != null)
            {
                fr.getDetails().put(ANCHORED_PATH, anchorRevision.getPath());
                fr.getDetails().put(ANCHORED_REVISION, anchorRevision.getRevision());
            }
            else
            {
                fr.getDetails().remove(ANCHORED_PATH);
                fr.getDetails().remove(ANCHORED_REVISION);
            }
        }
        return PatchAnchorResult.success(anchorSource);
    }

    /**
     * Applies trimFirst(stripCount) to the patch path and builds the result under anchorPath.
     */
    private Path getAnchoredPath(String path, String anchorPath, int stripCount)
    {
        return new Path(anchorPath, new Path(path).trimFirst(stripCount));
    }

    /**
     * A null source gives the message about no repository matching.
     */
    private static String getNoPathsMessage(final Source anchorSource)
    {
        final String message;
        if (anchorSource != null)
        {
            message = FAILURE_PREFIX + "'" + anchorSource.getDisplayName()
                    + "', but did not find any matching paths.";
        }
        else
        {
            message = FAILURE_PREFIX + "FishEye, but did not find matching paths in any repository.";
        }
        return message;
    }

    /**
     * The " under '...'" part is added only when anchorPath is not the root.
     */
    private static String getNoRevisionsMessage(Source anchorSource, String anchorPath)
    {
        return FAILURE_PREFIX + "'" + anchorSource.getDisplayName()
                + "', but did not find any matching revisions"
                + (!new Path(anchorPath).isRoot() ? " under '" + anchorPath + "'" : "")
                + ".";
    }

    private static String getConflictMessage(Source anchorSource, Path path, String rev)
    {
        return FAILURE_PREFIX + "'" + anchorSource.getDisplayName()
                + "', but there was conflicting content in '" + path + "' at revision '" + rev + "'.";
    }

    /**
     * Falls back to a generic reason when the source gives none.
     */
    private static String getAnchorUnavailableMessage(Source anchorSource)
    {
        String reason = anchorSource.getReason();
        if (Strings.isNullOrEmpty(reason))
        {
            reason = "The repository is unavailable.";
        }
        return FAILURE_PREFIX + "'" + anchorSource.getDisplayName() + "', but failed. " + reason;
    }

    /**
     * Without a source the message has no failure prefix.
     */
    private static String getTimedOutMessage(@Nullable Source anchorSource)
    {
        if (anchorSource != null)
        {
            return String.format("%s '%s', but the search for an anchor location took too long and was stopped.",
                    FAILURE_PREFIX, anchorSource.getDisplayName());
        }
        return "The search for an anchor location took too long and was stopped.";
    }

    /**
     * Re-anchors each anchored patch with any unvalidated revision, using its stored source, strip
     * count and path, and commits once at the end if any re-anchor ran.
     */
    public boolean ensurePatchesValidated(SourceFactory sourceFactory, Iterable<Patch> patches, Principal principal)
            throws IOException
    {
        boolean updated = false;
        for (Patch patch : patches)
        {
            if (patch.isAnchored())
            {
                boolean validated = true;
                for (CrucibleRevision fr : patch.getFileRevisions())

                {
                    // A missing key or any value other than "true" counts as unvalidated.
                    if (!"true".equals(fr.getDetails().get(ANCHORED_VALIDATED)))
                    {
                        validated = false;
                        break;
                    }
                }
                if (!validated)
                {
                    HibernateUtil.ensureTransaction();
                    // Looks up the patch's own source by the "PATCH:" prefix followed by its id.
                    PatchSource patchSource = (PatchSource) sourceFactory.getSource("PATCH:" + patch.getId(),
                            principal);
                    RepositorySource anchorSource = (RepositorySource) sourceFactory.getSource(patch.getAnchorSource(),
                            principal);
                    // If either source is missing or the repository is unavailable, the patch is
                    // left unvalidated and will be checked again on a later call.
                    if (anchorSource != null && patchSource != null && anchorSource.isAvailable())
                    {
                        this.anchorPatchRevisions(patch, patchSource, anchorSource, patch.getStripCount(),
                                patch.getAnchorPath());
                        // Set even when the re-anchor fails, since its result is not examined; a
                        // failure against the same source still marks the revisions validated.
                        updated = true;
                    }

                }
            }
        }
        if (updated)
        {
            HibernateUtil.commitTransaction();
        }
        return updated;
    }

    /**
     * Outcome of an anchoring attempt. success sets worked with no message, error sets neither
     * flag, timeOut sets timeExpired; anchorSource can be null for error and time-out.
     */
    public static class PatchAnchorResult
    {
        public final RepositorySource anchorSource;
        public final boolean worked;
        public final boolean timeExpired;
        public final String errorMsg;

        public PatchAnchorResult(RepositorySource anchorSource, boolean worked, boolean timeExpired, String errorMsg)
        {
            this.anchorSource = anchorSource;
            this.worked = worked;
            this.timeExpired = timeExpired;
            this.errorMsg = errorMsg;
        }

        public static PatchAnchorResult timeOut(RepositorySource anchorSource, String errorMsg)
        {
            return new PatchAnchorResult(anchorSource, false, true, errorMsg);
        }

        public static PatchAnchorResult error(String errorMsg)
        {
            return error(null, errorMsg);
        }

        public static PatchAnchorResult error(RepositorySource anchorSource, String errorMsg)
        {
            return new PatchAnchorResult(anchorSource, false, false, errorMsg);
        }

        public static PatchAnchorResult success(RepositorySource anchorSource)
        {
            return new PatchAnchorResult(anchorSource, true, false, null);
        }
    }
}
