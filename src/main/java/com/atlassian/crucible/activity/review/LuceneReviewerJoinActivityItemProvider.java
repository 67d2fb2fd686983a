/*
 * Supplies "reviewer joined" activity items read from a Lucene index. findActivityItems returns
 * EMPTY unless AppConfig.isCrucible() holds and the params allow this search; otherwise it hands
 * over to the base class. getMoreActivityItems, the base-class hook, turns the search params into
 * a REVIEWER_JOIN query. searchIndex gets the visible log-item ids from the index, loads those log
 * items and their reviews in bulk, and builds items in the index order without duplicates.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.AbstractLogItem;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the Spring bean "reviewerJoinActivityItemProvider" and marked as an activity
 * provider.
 */
@ActivityProvider
@Component("reviewerJoinActivityItemProvider")
public class LuceneReviewerJoinActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewerJoinActivityItem, ReviewerJoinActivityItemList>
{
    private final ReviewManager reviewManager;
    private final LogItemManager logItemManager;
    private final LuceneReviewViewableItems reviewViewableItems;

    @Autowired
    public LuceneReviewerJoinActivityItemProvider(final ReviewManager reviewManager,
            final LogItemManager logItemManager, final LuceneReviewViewableItems reviewViewableItems)
    {
        this.reviewManager = reviewManager;
        this.logItemManager = logItemManager;
        this.reviewViewableItems = reviewViewableItems;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params)
    {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

    @Override
    public int getQueryOrder()
    {
        return 2;
    }

    @Override
    @Transactional
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        // Repeats the applicability check, so callers that skip isApplicable still get EMPTY.
        if (!isApplicable(params))
            return ActivityItemList.EMPTY;

        return super.findActivityItems(params, user, activitySearchMonitor);
    }

    /**
     * The actor is the user who logged the action, and the reviewer is resolved from the log
     * item's entity id. isJoin is true only for REVIEW_REVIEWER_ADDED_MID_REVIEW and false for any
     * other action; r may be null.
     */
    private ReviewerJoinActivityItem createActivityItem(final LogItem entity, final Review r)
    {
        FecruUser actor = entity.getUser();
        FecruUser reviewer = CrucibleUserManager.getUserById(entity.getEntityId());
        boolean isJoin = LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey().equals(entity.getAction());
        return new ReviewerJoinActivityItem(actor, reviewer, r, entity.getCreateDate(), isJoin);
    }

    @Override
    protected ReviewerJoinActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user,
                                                                ActivitySearchMonitor activitySearchMonitor) throws Exception
    {
        // Each builder call narrows the REVIEWER_JOIN query by one search parameter: date range,
        // user, repository and paths, project, and review ids.
        CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.REVIEWER_JOIN)
                .dateRange(params.getMinDate(), params.getMaxDate())
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        return searchIndex(queryBuilder.build(), params.getMaxItems(), params.getSearchDirection().getLuceneSort(),
                            params.getTz());
    }

    private ReviewerJoinActivityItemList searchIndex(final BooleanQuery query, final int maxItems, final Sort sort,
            final TimeZone timeZone) throws DbException
    {
        // The ids are limited to maxItems and follow the given sort, so their order is the output
        // order.
        final List<Integer> visibleIds = reviewViewableItems.findViewableIds(query, "reviewerJoinId", maxItems, sort);

        // load full details from the database and populate the activity items
        final List<LogItem> visibleItems = logItemManager.getLogItemsByIds(visibleIds);
        // Guava's uniqueIndex throws IllegalArgumentException if two loaded log items share an id.
        final Map<Integer, LogItem> visibleItemMap = Maps.uniqueIndex(visibleItems, AbstractLogItem::getId);

        // Collecting into a set means each review is fetched once, even when several log items
        // belong to it.
        final Set<Integer> reviewIds = ImmutableSet.copyOf(Iterables.transform(visibleItems, AbstractLogItem::getReviewId));
        final Collection<Review> reviews = reviewManager.getReviewsByIds(reviewIds);
        final Map<Integer, Review> reviewMap = Maps.uniqueIndex(reviews, Review.TO_ID);

        ReviewerJoinActivityItemList items = new ReviewerJoinActivityItemList(timeZone);
        // Walks visibleIds rather than visibleItems to keep the index sort order; ids with no
        // database row are skipped.
        for (int visibleId : visibleIds)
        {
            final LogItem logItem = visibleItemMap.get(visibleId);
            if (logItem != null)
            {
                // Null if the review was not returned by getReviewsByIds; createActivityItem still
                // receives it.
                final Review r = reviewMap.get(logItem.getReviewId());

                ReviewerJoinActivityItem item = createActivityItem(logItem, r);
                // Uses the item's equality to drop duplicates, so the first occurrence in sort
                // order wins.
                if (!items.contains(item))
                {
                    items.add(item);
                }
            }
        }
        return items;
    }
}
