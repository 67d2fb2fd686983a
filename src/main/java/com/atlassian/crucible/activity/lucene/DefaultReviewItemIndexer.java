/*
 * Keeps a Lucene index of reviews and their comments, state changes, reviewer completions and log
 * items, and builds and runs queries against it. Change sets come in through index, or through a
 * full rebuild run on a single-thread executor. IndexOperationIterator walks them review by
 * review: it writes the review document first, then one document per comment, state change,
 * participant and log item. Each document is replaced by its key term, or deleted when the entity
 * or its review is gone. Writes happen in batches of up to BATCH_SIZE steps under a two-level
 * priority lock, and search methods add a project- and role-based security clause to their
 * free-text clauses. start must run before any indexing or searching, and after stop, checkStatus
 * rejects further calls.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.activity.review.CrucibleQueryBuilder;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails;
import com.atlassian.fecru.locks.PriorityLock;
import com.atlassian.fecru.locks.TwoLevelPriorityLock;
import com.atlassian.fecru.review.ParticipantDAO;
import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.common.lucene.RecencyBoostingQuery;
import com.atlassian.fecru.search.reviews.ReviewCommentResult;
import com.atlassian.fecru.search.reviews.ReviewDetailsResult;
import com.atlassian.fecru.search.reviews.ReviewDevSummaryResult;
import com.atlassian.fecru.search.reviews.ReviewOverviewResult;
import com.atlassian.fecru.search.reviews.ReviewPermaIdResult;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.DbVersionManager;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.ReviewItemIndexListener;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentVisitor;
import com.evbevex.crucible.model.CommentVisitorContext;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.LogItemSearchCriteria;
import com.evbevex.crucible.model.managers.Order;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.StateChangeLogManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.LowerCaseAnalyser;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.CollectionsUtil;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name "reviewItemIndexer"; doStart and doStop look the instance up by
 * that name.
 */
@AvailableToPlugins
@Component ("reviewItemIndexer")
public class DefaultReviewItemIndexer implements ReviewItemIndexer {
    // Written into the index only after a full rebuild finishes; upgradeOrCreateIndex compares the
    // stored value with this one and rebuilds on any mismatch, so changing it forces a rebuild at
    // the next start with upgrade enabled.
    private static final String INDEX_VERSION = "53";
    // Upper bound on doNext steps per writer session; one step handles one queued id, or advances
    // to the next review, so a batch can hold fewer than this many documents.
    private static final int BATCH_SIZE = 100;
    // Index property key holding the database timestamp captured at the end of the last full
    // rebuild.
    private static final String DB_SCHEMA_TIMESTAMP = "timestamp";

    // Always the shared StateManager.INSTANCE; used only to ask whether a state-change target is a
    // draft state.
    private final StateManager stateManager;
    private final DbVersionManager dbVersionManager;
    private final SecureProjectManager secureProjectManager;
    private final CommentManager commentManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final ParticipantDAO participantDAO;
    private final LogItemManager logItemManager;
    private final StateChangeLogManager stateChangeLogManager;
    // Set through the setter rather than the constructor, so it must be injected before index or
    // forceIndexRebuild is called.
    private ReviewManager reviewManager;

    // Request-driven indexing locks with this priority, one above the background rebuild's, and
    // both go through the same indexLock.
    private static final int REQUEST_INDEX_PRIORITY = 50;
    private static final int BACKGROUND_INDEX_PRIORITY = 49;
    // Taken once per batch, not for a whole run, so request writes and background rebuild batches
    // interleave at batch boundaries.
    private final PriorityLock indexLock = new TwoLevelPriorityLock();
    private final PermissionManager permissionManager;

    // Single-thread executor for rebuilds; null before start and after stop, and isStopped treats
    // null or shut down as stopped.
    private ExecutorService queue;
    private LuceneConnection<CrucibleIndexes> indexConnection;
    private final File indexBaseDir;
    // The permaIds field uses the lower-case analyser and every other field uses the free-text
    // one; the same analyser is given to the connection in start and to query parsing, so each
    // field is parsed at search time the way it was indexed.
    private Analyzer analyzer = LuceneUtils.createPerFieldAnalyzer(new FreeTextAnalyzer(),
            Collections.singletonMap("permaIds", (Analyzer)new LowerCaseAnalyser()));

    // Each selector loads only the listed stored fields, so the static loaders below read no more
    // of a document than they return.
    private static final FieldSelector PERMA_ID_SELECTOR = LuceneUtils.singleFieldSelector("permaId");
    private static final FieldSelector REVIEW_OVERVIEW_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId","state","permaIds");
    private static final FieldSelector DEV_SUMMARY_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId","state","reviewAuthor","dueTime","dTimeMillis");
    private static final FieldSelector REVIEW_DETAILS_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId","reviewAuthor","reviewTitle","reviewObjectives","reviewSummary","linkedIssue","linkedReviews","dTimeMillis","projectId");
    private static final FieldSelector REVIEW_COMMENT_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId","reviewAuthor","reviewTitle","commentAuthor","commentText","commentDefect","commentDraft","commentId","dTimeMillis","projectId");
    // Fields read by loadReviewDetails; each must be stored on review documents, which is why
    // dueTime and countComments are written with Field.Store.YES.
    private static final FieldSelector FUSION_REVIEW_DETAILS_SELECTOR = LuceneUtils.multipleFieldsSelector(
            "dueTime",
            "dTimeMillis",
            "permaId",
            "state",
            "reviewTitle",
            "countComments",
            "reviewAuthor",
            "reviewModerator",
            "uncompletedReviewer",
            "completedReviewer");

    /**
     * Last modified time (the creation time of the last log item) for this review.
     * @param reviewId id of the review
     * @return timestamp of the last log item, or null if there is none
     */
    private Long getLastLlastModifiedDateForReview(Integer reviewId) {
        // Descending order with a limit of one makes the single returned item the latest for the
        // review.
        final LogItemSearchCriteria lastLogCriteria = LogItemSearchCriteria.create()
                .reviewIds(reviewId)
                .limit(1)
                .order(Order.DESC);
        // getFirst with a null default covers a review that has no log items at all.
        final LogItem lastLogItem = Iterables.getFirst(
                logItemManager.getLogItems(lastLogCriteria), null
        );
        // Returns the create time as a Long, or null for a review with no log items; indexReview
        // then falls back to the state-set date.
        return lastLogItem != null ? lastLogItem.getCreateDateTime() : null;
    }

    // Fields derived once per review and copied into every document written for it; fields go onto
    // all document types, while headerFields (title, permaId, permaIdNumber) go only onto review
    // and comment documents.
    private static class ReviewData {
        private final Collection<Fieldable> fields = new ArrayList<Fieldable>();
        private final Collection<Fieldable> headerFields = new ArrayList<Fieldable>();
        private final Review review;
        private ReviewData(Review review) {
            this.review = review;
            // Each comment we index makes a denormalized reference to its Review so we can show the context.
        	fields.add(LuceneHelper.Indexed("reviewId",Integer.toString(review.getId())));
        	Project project = review.getProject();
            fields.add(LuceneHelper.Keyword("projectId",Integer.toString(project.getId())));
            fields.add(LuceneHelper.Keyword("projectName",project.getName()));
            fields.add(LuceneHelper.Keyword("projectKey",project.getProjKey()));

            // The review type's numeric id, written as a string.
            fields.add(LuceneHelper.Indexed("reviewType", Integer.toString(review.getType().getId())));

            // Adds one "pathcomponents" value for every path prefix of every file revision in the
            // review.
            addPathFields(fields, review);

            // For the benefit of search results, add more fields
            headerFields.add(LuceneHelper.Text("reviewTitle",review.getName()));
            headerFields.add(LuceneHelper.Keyword("permaId",review.getPermaId()));

            // When the permaId yields no number, the permaIdNumber field is simply left out.
            final Integer permaIDNumber = PermaIdKey.parsePermaId(review.getPermaId()).getNumber();
            if(permaIDNumber != null) {
                headerFields.add(LuceneHelper.Keyword("permaIdNumber", Integer.toString(permaIDNumber)));
            }
        }

        public Review getReview() {
          return review;
        }

        /**
         * The same Fieldable instances are added to every document built for this review.
         */
        public void addFields(Document doc) {
            for(Fieldable f : fields) { doc.add(f); }
        }

        public void addHeaderFields(Document doc) {
            for(Fieldable f : headerFields) { doc.add(f); }
        }
        
        /**
         * For each revision, adds the source name alone and then each cumulative path prefix; for
         * example source "repo" and path "src/main/A.java" give "repo", "repo/src",
         * "repo/src/main" and "repo/src/main/A.java". The set drops prefixes shared by several
         * revisions, so each value is indexed once.
         */
        private void addPathFields(Collection<Fieldable> fields, Review review) {
        	Set<String> pathPrefixes = new HashSet<String>();
        	for(FileRevisionExtraInfo frx : review.getFrxs()) {
        		List<CrucibleRevision> revisions = frx.getCrucibleRevisions();
        		for(CrucibleRevision rev : revisions) {
        			String path = rev.getPath();
        			String[] components = path.split("/");
        			StringBuilder sb = new StringBuilder(rev.getSourceName());
        			pathPrefixes.add(sb.toString());
        			for (String c : components) {
        				sb.append("/");
        				sb.append(c);
        				pathPrefixes.add(sb.toString());
        			}
        		}
        	}
        	
        	for (String s : pathPrefixes) {
        		fields.add(LuceneHelper.Indexed("pathcomponents",s));

        	}
        }
        
        /**
         * Snippet reviews get no completion or reviewer-join documents; see indexReviewParticipant
         * and indexLogItem.
         */
        public boolean isSnippet() { return review.isSnippet(); }
    }

    // Step-by-step cursor over a Changes set: each doNext call does one unit of work, and
    // indexInBatches calls it until hasNext is false, splitting the calls into writer sessions.
    private class IndexOperationIterator {
        private final Iterator<Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges>> reviewIterator;

        /**
         * The review being processed; null means the next doNext starts the next review from
         * reviewIterator.
         */
        private Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges>  currentChanges;

        /**
         * Per-review queues, replaced each time a new review starts; they stay null until the
         * first doNext.
         */
        private Iterator<Integer> commentIds = null;
        private Iterator<Integer> stateChangeLogIds = null;
        private Iterator<Integer> reviewParticipantIds = null;
        private ReviewData reviewData;
        private Iterator<Integer> logItemIds;


        /**
         * Iterates the per-review map entries in the map's own order; only the id collections
         * inside each entry are added to while walking.
         */
        public IndexOperationIterator(ReviewItemIndexListener.Changes changes) {
            reviewIterator = changes.getChangesForReviews().int2ObjectEntrySet().iterator();
        }

        /**
         * True while any review is left or any queue of the current review still has ids.
         */
        public boolean hasNext() {
            return CollectionsUtil.anyHasNext(reviewIterator, commentIds, stateChangeLogIds, reviewParticipantIds, logItemIds);
        }

        /**
         * The first call for a review expands a whole-review change into all its ids, writes or
         * deletes the review document, and builds the queues; every call then handles one queued
         * id, in order comments, state changes, participants, log items. Once all queues are
         * empty, one more call only clears currentChanges, and that call still counts towards the
         * batch.
         */
        public void doNext(IndexWriter writer) throws IOException {
            if (currentChanges == null) {
                currentChanges = reviewIterator.next();
                final Integer reviewId = currentChanges.getKey();
                final ReviewItemIndexListener.ReviewChanges reviewChanges = currentChanges.getValue();
                // reviewChanged runs before the queues' iterators are created, so the ids it adds
                // are picked up.
                if (reviewChanges.isReviewChanged()) {
                    reviewChanged(reviewId, reviewChanges);
                }
                stateChangeLogIds = reviewChanges.getStateChangeLogIds().iterator();
                reviewParticipantIds = reviewChanges.getReviewParticipants().iterator();
                logItemIds = reviewChanges.getLogItemIds().iterator();
                // A null review leaves reviewData null, which makes indexReview and every entity
                // indexer delete their documents instead of writing them.
                final Review review = reviewManager.getReviewById(reviewId);
                reviewData = review != null ? new ReviewData(review) : null;
                // lastModified is set by reviewChanged when the whole review changed; otherwise it
                // may be null and indexReview looks it up itself.
                indexReview(writer, reviewData, reviewId, reviewChanges.getLastModified());
                // if there was a participant change, then update all comments - draft permission check has changed
                if (reviewData != null && !reviewChanges.getReviewParticipants().isEmpty()) {
                    addAllCommentsForReindex(reviewData.getReview());
                }
                // Created only after addAllCommentsForReindex has added its ids, so those comments
                // are included in this pass.
                commentIds = reviewChanges.getCommentIds().iterator();
            }
            // Each branch takes a single id, so a review with many comments is spread over as many
            // steps and may span several batches.
            if (commentIds.hasNext()) {
                indexComment(writer, reviewData, commentIds.next());
            } else if (stateChangeLogIds.hasNext()) {
                indexStateChangeLog(writer, reviewData, stateChangeLogIds.next());
            } else if (reviewParticipantIds.hasNext()) {
                indexReviewParticipant(writer, reviewData, reviewParticipantIds.next());
            } else if (logItemIds.hasNext()) {
                indexLogItem(writer, reviewData, logItemIds.next());
            } else  {
                currentChanges = null;
            }
        }

        /**
         * Adds the ids of file-level, inline and review-level comments to the current review's
         * comment id collection.
         */
        private void addAllCommentsForReindex(final Review review) {
            commentManager.comments(review).includeFRXComments().includeInlineComments().includeReviewComments().visit(new CommentOperator() {
                public void operate(Comment comment) {
                    currentChanges.getValue().getCommentIds().add(comment.getId());
                }
            });
        }

        /**
         * Expands a whole-review change into the ids of all its comments, state changes,
         * participants and indexed log items, plus its last-modified time; when the review no
         * longer exists, nothing is added.
         */
        public void reviewChanged(int reviewId, final ReviewItemIndexListener.ReviewChanges changes) {
            final Review review = reviewManager.getReviewById(reviewId);
            if (review != null) {
                review.visit(new CommentVisitor() {
                    public void visit(CommentVisitorContext ctx) {
                        changes.getCommentIds().add(ctx.getComment().getId());
                        // proceed lets the visit continue past this comment, so every comment the
                        // visitor reaches is queued.
                        ctx.proceed();
                    }
                });

                for (StateChangeLog scl : review.getStateChanges()) {
                    changes.getStateChangeLogIds().add(scl.getId());
                }

                for (ReviewParticipant rp : review.getParticipants()) {
                    changes.getReviewParticipants().add(rp.getId());
                }

                // Only log items whose action is in INDEXED_LOGITEM_ACTIONS are queued; other
                // actions get no reviewer-join document.
                final List<LogItem> reviewLogItems = logItemManager.getLogItems(LogItemSearchCriteria.create().reviewIds(review.getId()).
                        actions(ReviewItemIndexListener.INDEXED_LOGITEM_ACTIONS));
                for(LogItem logItem: reviewLogItems) {
                    changes.getLogItemIds().add(logItem.getId());
                }

                // Stored on the change set so indexReview does not repeat the lookup.
                changes.setLastModified(getLastLlastModifiedDateForReview(review.getId()));
            }
        }

    }

    // Takes the index directory explicitly; no index or executor exists until start is called, and
    // reviewManager still has to be set through its setter.
    protected DefaultReviewItemIndexer(DbVersionManager dbVersionManager, File indexBaseDir,
            SecureProjectManager secureProjectManager,
            CommentManager commentManager,
            EffectiveUserProvider effectiveUserProvider,
            PermissionManager permissionManager,
            ParticipantDAO participantDAO,
            LogItemManager logItemManager,
            StateChangeLogManager stateChangeLogManager) {
        this.dbVersionManager = dbVersionManager;
        this.secureProjectManager = secureProjectManager;
        this.commentManager = commentManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.logItemManager = logItemManager;
        this.stateChangeLogManager = stateChangeLogManager;
        this.stateManager = StateManager.INSTANCE;
        this.indexBaseDir = indexBaseDir;
        this.permissionManager = permissionManager;
        this.participantDAO = participantDAO;
    }

    // Places the index under the cache directory in "cruidx" and forwards the arguments in the
    // other constructor's order, which puts secureProjectManager before commentManager.
    @Autowired
    public DefaultReviewItemIndexer(
            DbVersionManager dbVersionManager,
            CommentManager commentManager,
            SecureProjectManager secureProjectManager,
            EffectiveUserProvider effectiveUserProvider,
            PermissionManager permissionManager,
            ParticipantDAO participantDAO,
            LogItemManager logItemManager,
            StateChangeLogManager stateChangeLogManager) {
        this(dbVersionManager, new File(AppConfig.getCacheDir(),"cruidx"), secureProjectManager, commentManager, effectiveUserProvider, permissionManager, participantDAO, logItemManager, stateChangeLogManager);
    }

    /**
     * Sets the review manager.
     * @param reviewManager the review manager
     */
    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    // Runs in the caller's thread at request priority; throws IllegalStateException when stopped,
    // and an IOException is only logged, so ids not yet reached are not indexed.
    @Transactional
    public void index(final ReviewItemIndexListener.Changes changes) {
        checkStatus();

        try {
            indexInBatches(new IndexOperationIterator(changes), false);
        } catch (IOException e) {
            Logs.APP_LOG.error("Failed to index review changes", e);
        }
    }

    // Guards entry points that need the connection and executor created by start.
    private void checkStatus() {
      if(isStopped()) {
         throw new IllegalStateException("Indexer is stopped (" + this + ")");
      }

    }

    // Also true from the moment stop calls shutdown, before the fields are cleared.
    private boolean isStopped() {
        return queue == null || queue.isShutdown();
    }


    // Each outer pass takes the lock at request or background priority, opens a writer, runs up to
    // BATCH_SIZE steps and releases the lock, so 250 steps run as batches of 100, 100 and 50 and
    // return 250. For background runs the Hibernate transaction is committed and the session
    // closed after every batch, whether or not it succeeded. The Disposer push and pop bracket the
    // whole run on this thread.
    private int indexInBatches(final IndexOperationIterator iterator, final boolean backgroundIndexing) throws IOException, DbException {
        Disposer.pushThreadInstance();
        try {
            int total = 0;
            while (iterator.hasNext()) {
                try {
                    indexLock.lock(backgroundIndexing ? BACKGROUND_INDEX_PRIORITY : REQUEST_INDEX_PRIORITY);
                    // Checked after the lock is acquired so a shutdown during the wait ends the
                    // rebuild; the finally block still unlocks and commits, and the total so far
                    // is returned.
                    if (backgroundIndexing && queue.isShutdown()) {
                        return total;
                    }
                    // Steps already done are counted only when withWriter returns; an exception
                    // leaves the loop with the count of earlier batches unreported.
                    total += indexConnection.withWriter(CrucibleIndexes.REVIEW, new LuceneConnection.WriterAction<Integer>() {
                        public Integer perform(IndexWriter writer) throws IOException, DbException {
                            int count = 0;
                            // The background run also checks for shutdown between steps, so a stop
                            // takes effect partway through a batch.
                            while(count < BATCH_SIZE && iterator.hasNext() && (!backgroundIndexing ||!queue.isShutdown()))
                            {
                                iterator.doNext(writer);
                                count ++;
                            }

                            return count;
                        }
                    });
                } finally {
                    // A failed unlock is logged rather than thrown, so the background commit and
                    // close below still run.
                    try {
                        indexLock.unlock();
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Problem releasing review index lock", e);
                    }
                    if (backgroundIndexing) {
                        HibernateUtil.commitTransaction();
                        HibernateUtil.closeSession();
                    }
                }
            }
            return total;
        } finally {
            Disposer.popThreadInstance();
        }
    }

    // Writes one REVIEW document keyed by reviewPK, replacing any earlier one through
    // updateDocument, or deletes it when the review is gone.
    private void indexReview(IndexWriter writer, ReviewData reviewData, Integer id, Long lastModifiedDate) throws IOException {
        Term t = new Term("reviewPK", id.toString());
        if (reviewData != null) {
            final Review review = reviewData.getReview();
            Document doc = new Document();
            reviewData.addHeaderFields(doc);
            if (review.getCreateDate() != null) {
                doc.add(new NumericField("createTime").setLongValue(review.getCreateDate().getTime()));
            }
            if (review.getDueDate() != null) {
                // Stored and indexed numerically; loaders read the stored string back and parse it
                // as a long of epoch milliseconds.
                doc.add(new NumericField("dueTime", Field.Store.YES, true).setLongValue(review.getDueDate().getTime()));
            }
            // The moderator overrides the author, so author alice with moderator bob gives owner
            // bob; with neither set, no owner field is added.
            String owner = null;
            if(review.getAuthor() != null) {
                owner = review.getAuthor().getUsername();
            }
            if(review.getModerator() != null) {
                owner = review.getModerator().getUsername();
            }

            if (owner != null) {
                doc.add(LuceneHelper.Indexed("owner", owner));
            }
            doc.add(LuceneHelper.Indexed("name", review.getName()));
            doc.add(new NumericField("countReviewers").setIntValue(review.getCountAllReviewers()));
            doc.add(new NumericField("countReviewersCompleted").setIntValue(review.getCountCompletedReviewers()));
            doc.add(new NumericField("countFrxs").setIntValue(review.getFrxs().size()));

            // Stored and read back by loadReviewDetails with Integer.parseInt, which requires this
            // field on every review document.
            int reviewCommentCount = commentManager.getReviewCommentCount(review, null, false, false, null, null);
            doc.add(new NumericField("countComments",Field.Store.YES,true).setIntValue(reviewCommentCount));

        	doc.add(LuceneHelper.Keyword("type", ReviewItemIndexer.DocumentType.REVIEW.name()));
            doc.add(LuceneHelper.Keyword("reviewPK", id.toString()));

            doc.add(LuceneHelper.Text("reviewObjectives",review.getDescription()));
            doc.add(LuceneHelper.Text("reviewSummary",review.getSummary()));

            doc.add(LuceneHelper.Keyword("linkedIssue",review.getJiraIssueKey()));
            // Lower-cased with Locale.US so sorting does not depend on the default locale; a null
            // name becomes an empty string.
            doc.add(LuceneHelper.Indexed("reviewTitleSort", Strings.nullToEmpty(review.getName()).toLowerCase(Locale.US)));

            // Collects issue keys found in the description and title plus the linked issue key, so
            // a key found in several places is indexed once per place.
            Iterables.concat(
                    JiraIssueUtil.getJiraKeysFromString(review.getDescription()),
                    JiraIssueUtil.getJiraKeysFromString(review.getName()),
                    Collections.singleton(review.getJiraIssueKey())
            ).forEach(
                    issueKey -> doc.add(LuceneHelper.Indexed("issueKeys", issueKey))
            );

            // Every permaId the review has had is indexed, so searches by an older key still find
            // it; this field uses the lower-case analyser.
            Set<ReviewPermaId> permaIds = review.getPermaIdHistory();
            for(ReviewPermaId permaId : permaIds) {
                doc.add(LuceneHelper.Text("permaIds",permaId.toString()));
            }

            // Every historical permaId of each linked review is added as a keyword, matched
            // exactly by the linkedReviews clause in queryForReviewDetailsWithoutSecurity.
            List<Review> linkedReviews = review.getLinkedReviews();
            for(Review linkedReview : linkedReviews) {
                Set<ReviewPermaId> ids = linkedReview.getPermaIdHistory();
                for(ReviewPermaId permaId : ids) {
                    doc.add(LuceneHelper.Keyword("linkedReviews",permaId.toString()));
                }
            }

            if (review.getCreator() != null) {
                doc.add(LuceneHelper.Indexed("reviewCreator", review.getCreator().getUsername()));
            }

            doc.add(LuceneHelper.Keyword("state", review.getStateName()));
            // Only looked up here when the change set did not already carry a value.
            if(lastModifiedDate == null) {
                lastModifiedDate = getLastLlastModifiedDateForReview(review.getId());
            }
            // last modified date is either the last log item timestamp, or the review state change timestamp
            Date maxDate = lastModifiedDate != null ? new Date(lastModifiedDate) : review.getStateSetDate();
            // Stored, so the loaders can return it, and indexed as one term for the time-bucket
            // range query; a review with neither date gets no dTimeMillis field.
            addDateTime(doc, maxDate, Field.Store.YES);
            indexRolesForReview(review, doc);
            doc.add(LuceneHelper.Indexed("allReviewersComplete", Boolean.toString(review.isAllReviewersComplete())));

            // Shared review fields are added last and include reviewId, project and path fields.
            reviewData.addFields(doc);

            // updateDocument deletes every document holding the reviewPK term and adds this one,
            // so a review never has two documents of this type.
            writer.updateDocument(t, doc);
        } else {
            writer.deleteDocuments(t);
        }
    }

    // A participant with several roles gets several fields. reviewModeratorEquiv names the
    // moderators in a moderated review and the authors otherwise, and reviewers are split into
    // completedReviewer and uncompletedReviewer by isAllComplete. Participants without a user are
    // logged and skipped.
    private void indexRolesForReview(Review review, Document doc) {
        boolean isModerated = review.isModerated();

        // Authors and reviewers
        for (ReviewParticipant p : review.getParticipants()) {
            if(p.getUser() == null) {
                Logs.APP_LOG.warn("Review " + review.getPermaId() + " has null participant " + p.toString());
                continue;
            }
            if (p.isAuthor()) {
            	doc.add(LuceneHelper.Keyword("reviewAuthor",p.getUser().getUsername()));
                if(!isModerated) doc.add(LuceneHelper.Indexed("reviewModeratorEquiv",p.getUser().getUsername()));
            }
            if (p.isModerator()) {
            	doc.add(LuceneHelper.Keyword("reviewModerator",p.getUser().getUsername()));
                if(isModerated) doc.add(LuceneHelper.Indexed("reviewModeratorEquiv",p.getUser().getUsername()));
            }
            if (p.isReviewer()) {
            	doc.add(LuceneHelper.Indexed("reviewers",p.getUser().getUsername()));
            	
            	doc.add(LuceneHelper.Keyword(p.isAllComplete() ? "completedReviewer" : "uncompletedReviewer", p.getUser().getUsername()));
            }
            doc.add(LuceneHelper.Indexed("participants",p.getUser().getUsername()));
        }
    }


    // Writes a COMMENT document keyed by commentId, with header fields so results can show the
    // review title and permaId; a missing or deleted comment, or a missing review, deletes the
    // document instead.
    private void indexComment(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        Term t = new Term("commentId", id.toString());
        final Comment comment = loadCommentIfIndexable(reviewData, id);

        if(areEntityAndReviewAvailable(comment, reviewData)) {
            Document doc = new Document();

            doc.add(LuceneHelper.Keyword("type", ReviewItemIndexer.DocumentType.COMMENT.name()));
            doc.add(LuceneHelper.Keyword("commentId", comment.getId().toString()));
    		doc.add(LuceneHelper.Keyword("commentAuthor", comment.getUser().getUsername()));
            doc.add(LuceneHelper.Keyword("commentDraft",Boolean.toString(comment.isDraft())));
            doc.add(LuceneHelper.Indexed("commentDeleted",Boolean.toString(comment.isDeleted())));
            doc.add(LuceneHelper.Keyword("commentDefect",Boolean.toString(comment.isDefectRaised())));
        	doc.add(LuceneHelper.Text("commentText", comment.getMessage()));

        	// The review author is added here and also by indexRolesForReview, so the field can
        	// hold the same name more than once; loaders read the first value with Document.get.
        	FecruUser author = reviewData.getReview().getAuthor();
        	if(author != null) {
        		doc.add(LuceneHelper.Keyword("reviewAuthor",author.getUsername()));
        	}
            indexRolesForReview(reviewData.getReview(), doc);

        	// Uses the comment's update time, so editing a comment moves it in time-bucket
        	// searches.
        	addDateTime(doc, comment.getUpdatedDate(), Field.Store.YES);
            doc.add(LuceneHelper.lastModifiedField(comment.getUpdatedDate()));
            reviewData.addFields(doc);
            reviewData.addHeaderFields(doc);
            writer.updateDocument(t, doc);
        } else {
            writer.deleteDocuments(t);
        }
    }

    // True only when both are present; an entity whose review could not be loaded is logged at
    // debug level and its document is deleted by the caller.
    private boolean areEntityAndReviewAvailable(Object entity, ReviewData reviewData) {
        if(entity != null && reviewData == null) {
            Logs.APP_LOG.debug("Missing review when indexing entity " + entity);
        }
        return (entity != null && reviewData != null);
    }


    // Returns null for a missing or deleted comment, which makes indexComment remove that
    // comment's document.
    private Comment loadCommentIfIndexable(ReviewData reviewData, Integer id) {
        Comment comment = commentManager.getById(id);
        if (comment != null && !comment.isDeleted()) {
            return comment;
        }
        return null;
    }

    /**
     * Handle a transition to a new state.
     * Note that we've already loaded the review associated with this state change
     */
    private void indexStateChangeLog(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        // Keyed by stateChangeId so repeated indexing replaces the earlier document.
        Term t = new Term("stateChangeId", id.toString());
    	StateChangeLog scl = stateChangeLogManager.getStateChangeById(id);
    	// When the entity and review exist but the new state is a draft state, nothing is written
    	// or deleted, and any document already under this id stays.
    	if (areEntityAndReviewAvailable(scl, reviewData)) {
	        // We only care about transitions to an 'active' state
	        if (!stateManager.getStateByName(scl.getNewState()).isDraftState()) {
	            Document doc = new Document();
	        	doc.add(LuceneHelper.Keyword("type", ReviewItemIndexer.DocumentType.STATE_CHANGE.name()));
	            doc.add(LuceneHelper.Keyword("stateChangeId", Integer.toString(id)));
	            doc.add(LuceneHelper.Indexed("stateChangeAuthor",scl.getUser().getUsername()));
	            // Not stored, only indexed, so the date can drive range queries but cannot be read
	            // back from this document type.
	            addDateTime(doc, scl.getTimeStamp(), Field.Store.NO);
	            reviewData.addFields(doc);
	            indexRolesForReview(reviewData.review, doc);
	            writer.updateDocument(t, doc);
	        }
        } else {
            writer.deleteDocuments(t);
        }
    }

    // Snippet reviews are skipped entirely, neither written nor deleted; a missing review still
    // goes through so the document is deleted. Only reviewers with a completion change date get a
    // COMPLETION document, and any other participant has its document removed.
    private void indexReviewParticipant(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        if (reviewData == null || !reviewData.isSnippet()) {
            Term t = new Term("completionId", id.toString());
            final ReviewParticipant rp = participantDAO.getById(id);
            if (areEntityAndReviewAvailable(rp, reviewData) && rp.getCompletionStatusChangeDate() != null && rp.isReviewer()) {
                final Document doc = new Document();
                doc.add(LuceneHelper.Keyword("type", ReviewItemIndexer.DocumentType.COMPLETION.name()));
                doc.add(LuceneHelper.Keyword("completionId", Integer.toString(id)));
                doc.add(LuceneHelper.Indexed("completionAuthor", rp.getUser().getUsername()));
                addDateTime(doc, rp.getCompletionStatusChangeDate(), Field.Store.NO);
                reviewData.addFields(doc);
                indexRolesForReview(reviewData.review, doc);
                writer.updateDocument(t, doc);
            } else {
                writer.deleteDocuments(t);
            }
        }
    }

    // Same snippet rule as indexReviewParticipant; writes a REVIEWER_JOIN document keyed by
    // reviewerJoinId, with both user fields taken from the log item's user.
    private void indexLogItem(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        if (reviewData == null || !reviewData.isSnippet()) {
            Term t = new Term("reviewerJoinId", id.toString());
            final LogItem logItem = logItemManager.getLogItemById(id);
            if (areEntityAndReviewAvailable(logItem, reviewData)) {
                FecruUser author = logItem.getUser();
                FecruUser reviewer = logItem.getUser();
                Document doc = new Document();
                doc.add(LuceneHelper.Keyword("type", ReviewItemIndexer.DocumentType.REVIEWER_JOIN.name()));
                doc.add(LuceneHelper.Keyword("reviewerJoinId", id.toString()));
                if(author != null) {
                    doc.add(LuceneHelper.Indexed("reviewerJoinAuthor", author.getUsername()));
                }
                if (reviewer != null) {
                    doc.add(LuceneHelper.Indexed("reviewerJoinReviewer", reviewer.getUsername()));
                }
                // Not stored, so like the other activity types the date is usable for ranges only.
                addDateTime(doc, logItem.getCreateDate(), Field.Store.NO);
                reviewData.addFields(doc);
                indexRolesForReview(reviewData.review, doc);
                writer.updateDocument(t, doc);
            } else {
                writer.deleteDocuments(t);
            }
        }
    }


    // Closes the connection and clears leftover Lucene locks before checking, then rebuilds when
    // either the stored index version or the stored database timestamp differs. Any exception is
    // logged, so start still completes.
    private void upgradeOrCreateIndex() {
        try {
            indexConnection.close();
            indexConnection.killLuceneLocks();
            boolean indexFormatOk = indexConnection.checkIndexVersionIsCurrent(INDEX_VERSION,CrucibleIndexes.REVIEW);
            boolean indexMatchesDb = checkDbTimestampMatchesIndex();
            if(!indexFormatOk || !indexMatchesDb) {
                forceIndexRebuild();
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error creating comment index",e);
        }
    }

    // Resets properties and recreates an empty index in the calling thread, then queues the refill
    // on the executor. The Future yields true only when indexing and the recording of the version
    // and timestamp both succeed. start must have run first, since queue and indexConnection are
    // used.
    public Future<Boolean> forceIndexRebuild() throws DbException {
        indexConnection.resetProperties();
        indexConnection.close();
        indexConnection.killLuceneLocks();
        indexConnection.recreateIndex(CrucibleIndexes.REVIEW);

        final DefaultReviewItemIndexer me = this;

        return queue.submit(new Callable<Boolean>() {
            public Boolean call() {
                long t = System.currentTimeMillis();
                int totalDocuments = 0;
                try {
                    Logs.APP_LOG.info("Starting review re-indexing");
                    final ReviewItemIndexListener.Changes reviewChanges = new ReviewItemIndexListener.Changes();
                    reviewManager.visitAllReviews(new Visitor<Review>() {
                        @Override
                        public void visit(final Review review) {
                            // Marking each review changed makes IndexOperationIterator expand it
                            // into every comment, state change, participant and log item.
                            final ReviewItemIndexListener.ReviewChanges changes = reviewChanges.getChangesForReview(review.getId());
                            changes.setReviewChanged(true);
                        }
                    });
                    // Closes the session used to visit all reviews before indexing starts;
                    // indexInBatches then commits and closes once per batch.
                    HibernateUtil.closeSession();
                    totalDocuments = me.indexInBatches(new IndexOperationIterator(reviewChanges), true);
                    try {
                        // Version and timestamp are written only after indexing returns, so an
                        // exception during indexing skips them, the Future yields false, and the
                        // next start-time check rebuilds again.
                        indexConnection.updateIndexVersion(INDEX_VERSION,CrucibleIndexes.REVIEW);
                        indexConnection.setProperty(DB_SCHEMA_TIMESTAMP, Integer.toString(dbVersionManager.getDbTimeStamp()));
                        Logs.APP_LOG.info("Completed review re-indexing of "+totalDocuments+" documents, took "+ ((System.currentTimeMillis()-t)/1000 )+" seconds");
                        return true;
                    } catch(Exception e) {
                        Logs.APP_LOG.error("Error recording review indexing completion",e);
                    }
                } catch (Exception e) {
                    Logs.APP_LOG.error("Error indexing reviews", e);
                } finally {
                    // Runs on every exit path so the executor thread holds no session between
                    // rebuilds.
                    HibernateUtil.closeSession();
                }
                return false;
            }
        });
    }

    // A missing or unparsable property leaves indexTimestamp at 0, which matches only when the
    // database timestamp is also 0.
    private boolean checkDbTimestampMatchesIndex() throws IOException, SQLException {
        int indexTimestamp = 0;
        final String timestampString = indexConnection.getProperty(DB_SCHEMA_TIMESTAMP);
        if(timestampString != null) {
            try {
                indexTimestamp = Integer.parseInt(timestampString);
            } catch (NumberFormatException nfe) {
                Logs.APP_LOG.warn("Exception parsing index timestamp string is '"+timestampString+"'");
            }
        }
        return (indexTimestamp == dbVersionManager.getDbTimeStamp());
    }

    // Every search path comes through here, so searching a stopped indexer throws
    // IllegalStateException.
    public <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> searcher) throws DbException {
        checkStatus();
        return indexConnection.withIndexSearcher(CrucibleIndexes.REVIEW, searcher);
    }

    // Returns at most maxItems ids in the order of the given sort, read from the stored
    // idFieldName of each hit.
    public IntList findIds(final Query query, final String idFieldName, final int maxItems, final Sort sort) throws DbException {
        return withIndexSearcher(new LuceneConnection.IndexSearcherAction<IntList>() {
            public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException {
                TopDocs hits = indexSearcher.search(query, null, maxItems, sort);
                return hitsToFieldIds(indexSearcher, hits, idFieldName);
            }
        });
    }

    // Asks for Integer.MAX_VALUE hits, so every match is returned, in score order.
    public IntList findIds(final Query query, final String idFieldName) throws DbException {
        return withIndexSearcher(new LuceneConnection.IndexSearcherAction<IntList>() {
            public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException {
                TopDocs hits = indexSearcher.search(query, Integer.MAX_VALUE);
                return hitsToFieldIds(indexSearcher, hits, idFieldName);
            }
        });
    }

    // Loads only the id field per hit and keeps hit order; each hit must have a stored integer in
    // that field, or parsing throws.
    private IntList hitsToFieldIds(IndexSearcher indexSearcher, TopDocs hits, String idFieldName) throws IOException {
        IntList ids = new IntArrayList();
    	FieldSelector fs = LuceneUtils.singleFieldSelector(idFieldName);
        for (int i=0; i<hits.scoreDocs.length; ++i) {
            Document doc = indexSearcher.doc(hits.scoreDocs[i].doc, fs);
            ids.add(Integer.parseInt(doc.getFieldable(idFieldName).stringValue()));
        }
        return ids;
    }

    // TotalHitCountCollector counts every match without keeping any top documents, so the count is
    // not capped the way findIds is.
    public int countHits(final Query query) {
        final TotalHitCountCollector countingCollector = withIndexSearcher(new LuceneConnection.IndexSearcherAction<TotalHitCountCollector>() {
            public TotalHitCountCollector perform(IndexSearcher indexSearcher) throws IOException, DbException {
            	TotalHitCountCollector countingCollector = new TotalHitCountCollector();
                indexSearcher.search(query, countingCollector);
                return countingCollector;
            }
        });
        return countingCollector.getTotalHits();
    }

    /**
     * This query only allows Projects visible to the user, or
     * Reviews in which this user is an author/creator/reviewer/moderator
     * {@inheritDoc}
     */
    public Query queryForReviewDetails(String userQuery, SearchScope scope) {

        // The details query is built first and the security clause is added as MUST, so a review
        // must match the text and also be visible to the current user.
        final BooleanQuery query = queryForReviewDetailsWithoutSecurity(userQuery, scope);

        final Query securityQ = queryForSecurityConstraint();

        query.add(securityQ, BooleanClause.Occur.MUST);

        return query;
    }

    /**
     * This query only allows Projects visible to the user, or
     * Reviews in which this user is an author/creator/reviewer/moderator
     * {@inheritDoc}
     */
    public Query queryForReviewComments(String userQuery, SearchScope scope) {
        // Optional text part: the comment text clause (boost 20) or the author phrase must match;
        // an empty userQuery adds no text clause, so every visible comment passes. Then come the
        // draft rule, the security clause, the COMMENT type, and optional author and time-bucket
        // filters, and the result is wrapped in a recency boost on lastUpdateHours.
        final BooleanQuery query = new BooleanQuery();

        if (!Strings.isNullOrEmpty(userQuery)) {
            final Query textQ =  LuceneUtils.generateParsedQuery(userQuery, "commentText", analyzer);
            textQ.setBoost(20f);
            final Query authorQ = LuceneUtils.parsePhrase(userQuery, "commentAuthor", analyzer);

            final BooleanQuery commentQ = new BooleanQuery();
            commentQ.add(textQ, BooleanClause.Occur.SHOULD);
            commentQ.add(authorQ, BooleanClause.Occur.SHOULD);
            query.add(commentQ, BooleanClause.Occur.MUST);
        }

        // A signed-in user also sees their own drafts; an anonymous principal gets only the
        // non-draft clause, so drafts never match.
        final BooleanQuery nonDraftOrMine = new BooleanQuery();
        nonDraftOrMine.add(CrucibleQueryBuilder.notDraft(), BooleanClause.Occur.SHOULD);
        if (!Principal.Anonymous.isAnon(effectiveUserProvider.getEffectivePrincipal())) {
            nonDraftOrMine.add(new TermQuery(new Term("commentAuthor", effectiveUserProvider.getEffectivePrincipal().getUserName())), BooleanClause.Occur.SHOULD);
        }
        query.add(nonDraftOrMine, BooleanClause.Occur.MUST);

        final Query securityQ = queryForSecurityConstraint();

        query.add(securityQ, BooleanClause.Occur.MUST);
        
    	query.add(new TermQuery(new Term("type", ReviewItemIndexer.DocumentType.COMMENT.name())), BooleanClause.Occur.MUST);
    	

        final String user = scope.getUser();
        if (!Strings.isNullOrEmpty(user)) {
            query.add(LuceneUtils.parsePhrase(user, "commentAuthor", analyzer), BooleanClause.Occur.MUST);
        }
        if (scope.getTimeBucket() != QuickSearchTimeBucket.ANY_DATE) {
            // The bucket start is turned into hours since the epoch, and the range is inclusive
            // with no upper bound, so everything updated since that start matches.
            final int hoursSinceEpoch = TimeZoneVariables.reduceMillisToHours(scope.getTimeBucket().getStartTime().getMillis());
            query.add(NumericRangeQuery.newIntRange("lastUpdateHours", hoursSinceEpoch, null, true, true),BooleanClause.Occur.MUST);
        }
        return new RecencyBoostingQuery(query, 10.0f, "lastUpdateHours");
    }

    /**{@inheritDoc}*/
    public Query queryToRestrictByProject(Project project) {
        // Matches the projectId keyword that every document type carries through ReviewData.
        return new TermQuery(new Term("projectId",Integer.toString(project.getId().intValue())));

    }

    // All detail clauses are SHOULD inside a MUST group, so at least one must match. Permaid,
    // linked issue, linked reviews and title get boost 2. The author and linked-issue clauses are
    // prefix queries on the raw, unanalysed text, so "foo" matches the author "foobar" only with
    // the same case, while linkedReviews and state need exact terms.
    BooleanQuery queryForReviewDetailsWithoutSecurity(String userQuery, SearchScope scope) {
        final Query titleQ = LuceneUtils.generateParsedQuery(userQuery, "reviewTitle", analyzer);
        final Query authorQ = new PrefixQuery(new Term("reviewAuthor", userQuery));
        
        final Query summaryQ = LuceneUtils.generateParsedQuery(userQuery, "reviewSummary", analyzer);
        final Query permaIdQ = LuceneUtils.parsePhrase(userQuery,"permaIds",analyzer);
        final Query objectivesQ = LuceneUtils.generateParsedQuery(userQuery,"reviewObjectives", analyzer);
        final Query linkedIssueQ = new PrefixQuery(new Term("linkedIssue",userQuery));
        final Query linkedReviewsQ = new TermQuery(new Term("linkedReviews",userQuery));
        final Query stateQ = new TermQuery(new Term("state",userQuery));
        permaIdQ.setBoost(2f);
        linkedIssueQ.setBoost(2f);
        linkedReviewsQ.setBoost(2f);
        titleQ.setBoost(2f);

        final BooleanQuery detailsQ = new BooleanQuery();
        detailsQ.add(titleQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(summaryQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(objectivesQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(permaIdQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(linkedIssueQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(linkedReviewsQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(authorQ, BooleanClause.Occur.SHOULD);
        detailsQ.add(stateQ, BooleanClause.Occur.SHOULD);

        final BooleanQuery result = new BooleanQuery();
    	result.add(new TermQuery(new Term("type", ReviewItemIndexer.DocumentType.REVIEW.name())), BooleanClause.Occur.MUST );
        result.add(detailsQ, BooleanClause.Occur.MUST);

        final String user = scope.getUser();
        if(!Strings.isNullOrEmpty(user)) {
            // Scope user narrows by author-name prefix, not exact username.
            result.add(new PrefixQuery(new Term("reviewAuthor", user)), BooleanClause.Occur.MUST);
        }
        if (scope.getTimeBucket() != QuickSearchTimeBucket.ANY_DATE) {
    		// Formats the start with the same timestamp format addDateTime writes, so the
    		// open-ended range compares like-formatted dTimeMillis strings.
    		String startTerm = LuceneHelper.getTimestampFormat().format(scope.getTimeBucket().getStartTime().toGregorianCalendar());
    		result.add(new TermRangeQuery("dTimeMillis", startTerm, null, true, true), BooleanClause.Occur.MUST);
        }
        return result;
    }

    // Collects the ids of projects the effective principal can see and delegates to the
    // two-argument form.
    public Query queryForSecurityConstraint() {
        final Principal effectivePrincipal = effectiveUserProvider.getEffectivePrincipal();
        final List<Project> projects = secureProjectManager.getVisibleProjects(effectivePrincipal);
        Set<Integer> visibleProjects = new HashSet<Integer>();
        for (Project project : projects) {
            visibleProjects.add(project.getId());
        }
        return queryForSecurityConstraint(effectivePrincipal, visibleProjects);
    }

    // The result is an OR: the document's project is visible, or the user holds a role field on
    // the document in a project where that role may view. For example, visible projects {1,2} plus
    // author view rights in {2,3} give "projectId in 1,2" or "reviewAuthor is the user and
    // projectId 3". An anonymous user with no visible projects gets only an empty clause, which
    // matches nothing.
    protected Query queryForSecurityConstraint(Principal principal, Set<Integer> viewableProjects) {
        final BooleanQuery projectQ = new BooleanQuery();
        for (Integer integer : viewableProjects) {
            int projectId = integer;
            final TermQuery projectQuery = new TermQuery(new Term("projectId", Integer.toString(projectId)));
            projectQ.add(projectQuery, BooleanClause.Occur.SHOULD);
        }

        final BooleanQuery query = new BooleanQuery();
        if(!Principal.Anonymous.isAnon(principal)) {
            // Security Part 2 - Roles
            final Set<Integer> projectsPrincipalMayViewIfAuthor = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.AUTHOR, UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfCreator = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.CREATOR, UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfModerator = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.MODERATOR, UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfReviewer = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.REVIEWER, UserActionManager.ACTION_VIEW);
            
            addQueryForRoleToView(query, projectsPrincipalMayViewIfAuthor, "reviewAuthor", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfCreator, "reviewCreator", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfModerator, "reviewModerator", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfReviewer, "reviewers", principal, viewableProjects);
        }

        // Here's security part 1 - Basic Project Permission
        query.add(new BooleanClause(projectQ, BooleanClause.Occur.SHOULD));
        return query;
    }

    /**
     * Adds to a boolean query a clause that indicates that the principal should be able to view something if it is a projectRole
     * in a given project (that is, if you are a projectRole in the project, you can view it).
     * @param mainQuery query to add the clause to
     * @param projIdsWhereRoleMayView set of project ids
     * @param roleFieldName name of the role field to test against (such as "reviewAuthor")
     * @param principal principal constraint
     * @param allViewableProjects set of all projects viewable by this user
     */
    private static void addQueryForRoleToView(BooleanQuery mainQuery, Set<Integer> projIdsWhereRoleMayView, String roleFieldName, Principal principal, Set<Integer> allViewableProjects) {
        // Projects already visible are covered by the plain project clause, so they are removed
        // from the passed set itself; when nothing remains, no role clause is added.
        projIdsWhereRoleMayView.removeAll(allViewableProjects);

        if (projIdsWhereRoleMayView.isEmpty()) {
            return;
        }

        final TermQuery roleQ = new TermQuery(new Term(roleFieldName, principal.getUserName()));
        final BooleanQuery projectsRoleMayViewQ = new BooleanQuery();
        for (Integer projId : projIdsWhereRoleMayView) {
            projectsRoleMayViewQ.add(new TermQuery(new Term("projectId", Integer.toString(projId))), BooleanClause.Occur.SHOULD);
        }
        final BooleanQuery participantQ = new BooleanQuery();
        // Both parts are MUST, so the role only grants access inside the listed projects.
        participantQ.add(roleQ, BooleanClause.Occur.MUST);
        participantQ.add(projectsRoleMayViewQ, BooleanClause.Occur.MUST);
        mainQuery.add(new BooleanClause(participantQ, BooleanClause.Occur.SHOULD));
    }

    // Expects a review document: countComments must be present or parsing throws, a missing
    // dueTime becomes null, and reviewers are listed with incomplete ones first, then completed
    // ones.
    public static ReviewDevDetails.ReviewDetails loadReviewDetails(IndexReader reader, int doc) throws IOException {
        Document document = reader.document(doc, FUSION_REVIEW_DETAILS_SELECTOR);

        final Function<String, ReviewDevDetails.DevDetailsUser> toUserFunction = new ReviewDevDetails.DevDetailsUser.UsernameToUserFunction();
        final String dueDateStr = document.get("dueTime");
        // dueTime is stored as the numeric field's string, epoch milliseconds, and parsed back to
        // a Date.
        final Date dueDate = dueDateStr == null ? null : new Date(Long.parseLong(dueDateStr));
        final Date lastModifiedDate = LuceneHelper.parseDate(document.get("dTimeMillis"));
        final String id = document.get("permaId");
        return new ReviewDevDetails.ReviewDetails(
                id,
                document.get("state"),
                document.get("reviewTitle"),
                dueDate,
                lastModifiedDate,
                Integer.parseInt(document.get("countComments")),
                toUserFunction.apply(document.get("reviewAuthor")),
                toUserFunction.apply(document.get("reviewModerator")),
                ImmutableList.copyOf(Iterables.concat(
                        Iterables.transform(Arrays.asList(document.getFields("uncompletedReviewer")),
                                new Function<Field, ReviewDevDetails.Reviewer>() {
                                    @Override
                                    public ReviewDevDetails.Reviewer apply(Field input) {
                                        return ReviewDevDetails.newIncompleteReviewer(toUserFunction.apply(input.stringValue()));
                                    }
                                }),
                        Iterables.transform(Arrays.asList(document.getFields("completedReviewer")),
                                new Function<Field, ReviewDevDetails.Reviewer>() {
                                    @Override
                                    public ReviewDevDetails.Reviewer apply(Field input) {
                                        return ReviewDevDetails.newCompleteReviewer(toUserFunction.apply(input.stringValue()));
                                    }
                                })))
        );
    }


    // Needs a stored projectId naming a project that projectManager can load; only the first
    // linkedReviews value is returned, since Document.get yields the first.
    public static ReviewDetailsResult loadReviewDetailsDoc(ProjectManager projectManager, IndexSearcher searcher, int doc) throws IOException {
        Document document = searcher.doc(doc, REVIEW_DETAILS_FIELD_SELECTOR);
        final Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));

        return new ReviewDetailsResult(
                document.get("permaId"),
                document.get("reviewAuthor"),
                document.get("reviewTitle"),
                document.get("reviewObjectives"),
                document.get("reviewSummary"),
                document.get("linkedIssue"),
                document.get("linkedReviews"),
                project.getName(),project.getProjKey(),project.getDefaultRepositoryName(), LuceneHelper.parseDate(document.get("dTimeMillis")));
    }
    // Missing commentDefect or commentDraft values parse as false through Boolean.parseBoolean.
    public static ReviewCommentResult loadReviewCommentDoc(ProjectManager projectManager, IndexSearcher searcher, int doc) throws IOException {
        Document document = searcher.doc(doc, REVIEW_COMMENT_FIELD_SELECTOR);
        final Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));

        return new ReviewCommentResult(
                document.get("permaId"),
                document.get("reviewAuthor"),
                document.get("reviewTitle"),
                document.get("commentAuthor"),
                document.get("commentText"),
                Boolean.parseBoolean(document.get("commentDefect")),
                Boolean.parseBoolean(document.get("commentDraft")),
                Integer.parseInt(document.get("commentId")),
                LuceneHelper.parseDate(document.get("dTimeMillis")),
                project.getName(),project.getProjKey(),project.getDefaultRepositoryName());
    }

    public static ReviewPermaIdResult loadReviewPermaIdDoc(IndexSearcher searcher, int doc) throws IOException {
        Document document = searcher.doc(doc, PERMA_ID_SELECTOR);
        return new ReviewPermaIdResult(document.get("permaId"));
    }

    // Reads only the summary fields; a review without a due date returns a null due date.
    public static ReviewDevSummaryResult loadReviewDevSummary(IndexReader reader, int docid) throws IOException {
        Document doc = reader.document(docid, DEV_SUMMARY_SELECTOR);
        final String dueDate = doc.get("dueTime");
        return new ReviewDevSummaryResult(
            doc.get("permaId"),
            doc.get("state"),
            doc.get("reviewAuthor"),
            LuceneHelper.parseDate(doc.get("dTimeMillis")),
            dueDate == null ? null : new Date(Long.parseLong(dueDate)));
    }

    // Returns all stored permaIds of the review as a set, not only the first.
    public static ReviewOverviewResult loadReviewOverview(IndexReader reader, int docid) throws IOException {
        Document doc = reader.document(docid, REVIEW_OVERVIEW_SELECTOR);
        return new ReviewOverviewResult(
                doc.get("permaId"),
                doc.get("state"),
                ImmutableSet.copyOf(doc.getValues("permaIds")));
    }

    // A null date adds no field. The value is one unanalysed term without norms, so range queries
    // compare whole formatted strings, and store decides whether loaders can read it back.
    private void addDateTime(Document doc, Date date, Field.Store store) {
        if(date != null) {
            final FastDateFormat timestampFmt = LuceneHelper.getTimestampFormat();
            doc.add(new Field("dTimeMillis", timestampFmt.format(date), store, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }


    // Creates the connection and the rebuild executor before the upgrade check, since
    // forceIndexRebuild needs both.
    public void start(boolean upgradeOrCreate) throws IOException {
      indexConnection = new LuceneConnection<CrucibleIndexes>(this.indexBaseDir, analyzer, CrucibleIndexes.values());

      queue = Executors.newSingleThreadExecutor(new ConfigurableThreadFactory("ReviewIndexer", false));

      if(upgradeOrCreate) upgradeOrCreateIndex();
    }

    // Always runs the version and timestamp check.
    public void start() throws IOException {
       start(true);
    }



    // Stops new rebuild tasks, waits up to ten seconds, then interrupts; a running rebuild also
    // sees isShutdown in indexInBatches and returns early. The connection is then closed and both
    // fields cleared, so isStopped is true. Nothing happens when start never ran.
    public void stop() {

      if(queue != null)
      {
          queue.shutdown(); // Disable new tasks from being submitted
          try {
              // Wait a while for existing tasks to terminate
              if (!queue.awaitTermination(10, TimeUnit.SECONDS)) {
                  queue.shutdownNow(); // Cancel currently executing tasks
              }
          } catch (InterruptedException ie) {
              Logs.APP_LOG.error("Interrupted shutting down executor",ie);
          }

      indexConnection.close();
        queue = null;
      indexConnection = null;
      }
    }


    // Looks the indexer up by bean name and starts it with the upgrade check; failures are logged,
    // not thrown.
    public static void doStart() {
      try {
          final ReviewItemIndexer indexer = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");
          if(indexer != null) indexer.start();
      } catch (Exception e) {
        Logs.APP_LOG.error("Could not start DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
      }
    }

    // Catches Throwable, so nothing thrown during stop reaches the caller; it is only logged.
    public static void doStop() {
      try {
          final ReviewItemIndexer indexer = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");
          if(indexer != null) indexer.stop();
      } catch (Throwable e) {
        Logs.APP_LOG.error("Could not stop DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
      }
    }
    
}
