/*
 * The Hibernate callbacks for save, dirty flush and delete add each entity to a list held per
 * thread. When the transaction completes, the list is turned into Changes grouped by review id,
 * but only if the transaction committed, and it is cleared either way. Non-empty changes go to a
 * single background thread, which looks up the indexer bean, runs it and then closes that thread's
 * session. Because there is one thread, batches are indexed one at a time, in the order they were
 * submitted.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * Hears what each transaction saves, changes and deletes of reviews, comments, state changes, participants and
 * log items, and once it committed hands the changes to the review index ({@link ReviewItemIndexer}), which
 * indexes them in the background.
 */
public class ReviewItemIndexListener extends EmptyInterceptor {
    /** The log items the index keeps: reviewers joining a review under way. */
    public static final Collection<String> INDEXED_LOGITEM_ACTIONS =
            Collections.singletonList(LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey());

    /**
     * Per thread, because the one interceptor instance serves every session; the same entity may
     * be added more than once, for example when it is saved and then flushed.
     */
    private static final ThreadLocal<List<Object>> PENDING = ThreadLocal.withInitial(ArrayList::new);
    /**
     * A single-thread executor runs one task at a time, in the order tasks were submitted.
     */
    private static final ExecutorService INDEXING = Executors.newSingleThreadExecutor(
            new ConfigurableThreadFactory("ReviewIndexListener", true));

    /** What changed of each review. */
    public static class Changes {
        /**
         * Keyed by the primitive int review id.
         */
        private final Int2ObjectMap<ReviewChanges> reviews = new Int2ObjectOpenHashMap<ReviewChanges>();

        public Int2ObjectMap<ReviewChanges> getChangesForReviews() {
            return reviews;
        }

        /**
         * Creates the entry on first use, so a review appears in the map as soon as anything
         * touches it, even when its reviewChanged flag stays false.
         */
        public ReviewChanges getChangesForReview(int reviewId) {
            ReviewChanges changes = reviews.get(reviewId);
            if (changes == null) {
                changes = new ReviewChanges();
                reviews.put(reviewId, changes);
            }
            return changes;
        }
    }

    /** What changed of one review: the review itself, and the ids of its changed parts. */
    public static class ReviewChanges {
        private boolean reviewChanged;
        /**
         * The sets drop an id seen twice, as when one entity is both saved and flushed, and keep
         * the order in which ids were first seen.
         */
        private final Set<Integer> commentIds = new LinkedHashSet<Integer>();
        private final Set<Integer> stateChangeLogIds = new LinkedHashSet<Integer>();
        private final Set<Integer> reviewParticipants = new LinkedHashSet<Integer>();
        private final Set<Integer> logItemIds = new LinkedHashSet<Integer>();
        /**
         * Stays null unless setLastModified is called; note never sets it.
         */
        private Long lastModified;

        public boolean isReviewChanged() {
            return reviewChanged;
        }

        public void setReviewChanged(boolean reviewChanged) {
            this.reviewChanged = reviewChanged;
        }

        public Set<Integer> getCommentIds() {
            return commentIds;
        }

        public Set<Integer> getStateChangeLogIds() {
            return stateChangeLogIds;
        }

        public Set<Integer> getReviewParticipants() {
            return reviewParticipants;
        }

        public Set<Integer> getLogItemIds() {
            return logItemIds;
        }

        /** The time of the review's last log item, null when not known. */
        public Long getLastModified() {
            return lastModified;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        PENDING.get().add(entity);
        // Returning false tells Hibernate that the interceptor did not modify the entity's state.
        return false;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                                String[] propertyNames, Type[] types) {
        PENDING.get().add(entity);
        return false;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Deleted entities are noted in the same way as saved ones.
        PENDING.get().add(entity);
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        List<Object> pending = PENDING.get();
        // A transaction that touched none of these entities returns here without building
        // anything.
        if (pending.isEmpty()) {
            return;
        }
        Changes changes = new Changes();
        // After a rollback the pending entities are dropped without being indexed.
        if (tx.wasCommitted()) {
            for (Object entity : pending) {
                note(changes, entity);
            }
        }
        // Cleared in both cases, so the next transaction on this thread starts with an empty list.
        pending.clear();
        // While the Spring context is not set up, the changes are dropped.
        if (!changes.getChangesForReviews().isEmpty() && SpringContext.isSetup()) {
            INDEXING.submit(() -> {
                try {
                    // The indexer is looked up at run time, on the indexing thread.
                    SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer").index(changes);
                } catch (RuntimeException e) {
                    Logs.APP_LOG.warn("Could not index review changes: " + e);
                } finally {
                    // Any session the indexing opened on this worker thread through HibernateUtil
                    // is closed, with an open transaction rolled back, so the next task starts
                    // with a new one.
                    HibernateUtil.closeSession();
                }
            });
        }
    }

    private static void note(Changes changes, Object entity) {
        // A review with no id yet is ignored; every other branch assumes its entity's review is
        // not null.
        if (entity instanceof Review && ((Review) entity).getId() != null) {
            changes.getChangesForReview(((Review) entity).getId()).setReviewChanged(true);
        } else if (entity instanceof Comment) {
            Comment comment = (Comment) entity;
            // A changed comment marks the review as changed and also records the comment's id.
            ReviewChanges review = changes.getChangesForReview(comment.getReview().getId());
            review.setReviewChanged(true);
            review.getCommentIds().add(comment.getId());
        } else if (entity instanceof StateChangeLog) {
            StateChangeLog log = (StateChangeLog) entity;
            // A state change records its id but does not mark the review as changed.
            changes.getChangesForReview(log.getReview().getId()).getStateChangeLogIds().add(log.getId());
        } else if (entity instanceof ReviewParticipant) {
            ReviewParticipant participant = (ReviewParticipant) entity;
            ReviewChanges review = changes.getChangesForReview(participant.getReview().getId());
            review.setReviewChanged(true);
            review.getReviewParticipants().add(participant.getId());
        } else if (entity instanceof LogItem) {
            LogItem item = (LogItem) entity;
            // Only log items that have a review id and an action in INDEXED_LOGITEM_ACTIONS count;
            // any other log item creates no entry at all.
            if (item.getReviewId() != null && INDEXED_LOGITEM_ACTIONS.contains(item.getAction())) {
                changes.getChangesForReview(item.getReviewId()).getLogItemIds().add(item.getId());
            }
        } else if (entity instanceof FileRevisionExtraInfo) {
            // File revision extras and perma-ids only mark their review as changed; entities of
            // any type not listed here are ignored.
            changes.getChangesForReview(((FileRevisionExtraInfo) entity).getReview().getId()).setReviewChanged(true);
        } else if (entity instanceof ReviewPermaId) {
            changes.getChangesForReview(((ReviewPermaId) entity).getReview().getId()).setReviewChanged(true);
        }
    }
}
