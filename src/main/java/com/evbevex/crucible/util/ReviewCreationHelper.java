/*
 * Adds a source's revisions to a review one at a time, in the per-file groups the source forms,
 * each through addRevision. addRevision either finds the review's item for that file or creates
 * one, and for a new item it may start from the revision's predecessor. Each revision actually
 * added is logged in the current Hibernate session, noted to the notification manager and
 * collected. After all revisions are processed, one event with every added revision is published.
 * The constructor refuses an unavailable source, so no helper exists for a source that was
 * unavailable when it was built.
 */
package com.evbevex.crucible.util;

import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.LogItemBuilder;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds revisions of one source to a review: a revision of a file already in the review joins its item in
 * revision order; a file new to the review becomes an item, which (attached as an iteration) starts at the
 * revision before, so the item shows what the revision changed.
 */
public class ReviewCreationHelper {
    /** What must come of adding revisions. */
    public enum MetadataFilter {
        /** Add what is not in the review yet. */
        ALL,
        /** Add what is not in the review yet, and fail when that is nothing. */
        ALL_AND_FAIL,
        /** Add as asked. */
        NONE
    }

    private final Source source;
    private final Review review;
    private final ContentManager contentManager;
    private final NotificationManager notificationManager;
    private final SPIUtils spiUtils;
    private final EventPublisher eventPublisher;

    public ReviewCreationHelper(Source source, Review review, ContentManager contentManager,
                                NotificationManager notificationManager, SPIUtils spiUtils,
                                CommentManager commentManager, EventPublisher eventPublisher) throws SourceException {
        if (!source.isAvailable()) {
            throw new SourceException("The source " + source.getName() + " is not available");
        }
        this.source = source;
        this.review = review;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.spiUtils = spiUtils;
        this.eventPublisher = eventPublisher;
    }

    /**
     * @param knownMax a revision the added ones must come before, null for none
     * @return the revisions added
     */
    public List<FRXRevision> addRevisions(FecruUser user, List<CrucibleRevision> revisions, Review.AttachMethod method,
                                          CrucibleRevision knownMax, MetadataFilter filter) throws SourceException {
        // Called once before anything is added, not once per revision.
        review.checkRoomForMoreContentExists();
        List<FRXRevision> added = new ArrayList<FRXRevision>();
        // Revisions are handled group by group, in the order groupFileRevisions returns them, so
        // items for several files can be created in one call.
        for (Pair<Path, List<CrucibleRevision>> group : source.groupFileRevisions(revisions)) {
            for (CrucibleRevision revision : group.getSecond()) {
                // A null result means nothing was added for this revision, so it is neither
                // collected nor notified.
                FRXRevision frxRevision = addRevision(user, revision, method, knownMax);
                if (frxRevision != null) {
                    added.add(frxRevision);
                    notificationManager.noteFRXRevisionAdded(review, frxRevision, user);
                }
            }
        }
        // Checked only after the loop: under ALL_AND_FAIL, a call that adds nothing throws, but
        // one new revision among many already present is enough to pass.
        if (added.isEmpty() && filter == MetadataFilter.ALL_AND_FAIL) {
            throw new IllegalArgumentException("All the revisions are in review " + review.getPermaId() + " already");
        }
        // One event per call carries all added revisions; a call that adds nothing publishes none.
        if (!added.isEmpty()) {
            ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(
                    review.getPermId(), spiUtils.createUserData(user), spiUtils);
            event.addAddedRevisions(added);
            eventPublisher.publish(event);
        }
        return added;
    }

    private FRXRevision addRevision(FecruUser user, CrucibleRevision revision, Review.AttachMethod method,
                                    CrucibleRevision knownMax) throws SourceException {
        FileRevisionExtraInfo frx = findItem(revision);
        if (frx == null) {
            // Only an ITERATION attach of a revision not flagged as added looks up a predecessor;
            // a null isAdded counts as not added.
            CrucibleRevision previous = method == Review.AttachMethod.ITERATION && !Boolean.TRUE.equals(revision.isAdded())
                    ? previousRevision(revision) : null;
            // For example, attaching revision 5 as an iteration when its ancestor is 4 creates the
            // item on 4, then appends 5 at index size(), after 4.
            frx = FRXManager.createAndAddFRX(previous != null ? previous : revision, review);
            if (previous != null) {
                frx.addRevision(frx.getFrxRevisions().size(), revision);
            }
            // Writes the session's pending changes before the log entry for the new item is saved.
            HibernateUtil.currentSession().flush();
            HibernateUtil.currentSession().save(LogItemBuilder.buildReviewFrxAdded(review, user, frx));
            // Returns the entry of the requested revision, not the predecessor's, so only that
            // revision is reported to the caller.
            return frx.getFRXRevision(revision);
        }
        // A revision already in its item gives null, which the caller skips.
        if (frx.getFRXRevision(revision) != null) {
            return null;
        }
        // The source picks the position among the item's revisions, given knownMax; if addRevision
        // returns null, nothing is logged.
        FRXRevision frxRevision = frx.addRevision(source.getInsertIndex(frx.getCrucibleRevisions(), revision, knownMax),
                revision);
        if (frxRevision != null) {
            HibernateUtil.currentSession().flush();
            HibernateUtil.currentSession().save(LogItemBuilder.buildReviewRevisionAdded(review, user, frxRevision));
        }
        return frxRevision;
    }

    /**
     * Returns the first item whose file revision has the same source name and path; items without
     * a file revision never match.
     */
    private FileRevisionExtraInfo findItem(CrucibleRevision revision) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            CrucibleRevision last = frx.getFileRevision();
            if (last != null && last.getSourceName().equals(revision.getSourceName())
                    && last.getPath().equals(revision.getPath())) {
                return frx;
            }
        }
        return null;
    }

    private CrucibleRevision previousRevision(CrucibleRevision revision) {
        try {
            // The always-true predicate takes the first ancestor the source finds; with none, or
            // on FileRevisionException, the item starts at the revision itself.
            RevInfoKey previous = source.searchAncestors(revision.getRevInfoKey(), key -> true);
            return previous == null ? null : contentManager.getCrucibleRevision(source, previous);
        } catch (FileRevisionException e) {
            return null;
        }
    }
}
