/*
 * Builds, for a set of changeset ids in one repository, the reviews linked to each changeset that
 * the current principal may view. The public method first checks that the user may access the
 * repository. It then runs inside the repository engine callback, so each id is resolved through
 * the engine's revision cache. The private helper turns each changeset's review ids into review
 * summaries holding the perma id, state, name, close date and reviewers.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ReviewSearchService
{
    private final SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;
    private final ReviewManager reviewManager;
    private final TxTemplate txTemplate;
    private final RepositoryManager repositoryManager;

    @Autowired
    public ReviewSearchService(SPIUtils spiUtils, SPIUserUtils spiUserUtils, ReviewManager reviewManager, TxTemplate txTemplate, final RepositoryManager repositoryManager)
    {
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
        this.reviewManager = reviewManager;
        this.txTemplate = txTemplate;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Each id in the set is looked up and put into the result once. Its value is that changeset's
     * list of visible reviews.
     */
    public Map<String, List<DetailedReviewData>> getReviewsForChangesets(String repository, final Set<String> changesets)
    {
        //we use the repo to get the changeset object and thus tags and branches are set
        spiUserUtils.requireUserHasPermissionToAccess(repository);

        // A LinkedHashMap keeps insertion order, so result keys follow the iteration order of the
        // given set.
        final Map<String, List<DetailedReviewData>> results = new LinkedHashMap<String, List<DetailedReviewData>>();
        try
        {
            // The loop runs inside the engine callback so that the changeset lookups use this
            // repository's revision cache. The callback's Void result is discarded.
            repositoryManager.getRepository(repository).withEngine(new Function<RepositoryEngine, Void>() {
                public Void apply(RepositoryEngine engine)
                {
                    for (String csid : changesets)
                    {
                        ChangeSet changeSet = engine.getRevisionCache().getChangeSet(csid);
                        List<DetailedReviewData> reviewKeys = getReviewsForChangeset(changeSet);
                        results.put(csid, reviewKeys);
                    }
                    return null;
                }
            });
        }
        catch(RepositoryHandle.StateException e){
            // rethrow state exception
            throw new RuntimeException(e);
        }
        return results;
    }


    /**
     * Loads all reviews for the changeset's review ids in a single manager call. It keeps only
     * those the effective principal may view, so reviews failing the check are left out without
     * any error.
     */
    private List<DetailedReviewData> getReviewsForChangeset(ChangeSet changeSet)
    {
        Set<Integer> revIds = changeSet.getReviewIds();
        List<DetailedReviewData> reviewDatas = new ArrayList<DetailedReviewData>();
        Collection<Review> reviews = reviewManager.getReviewsByIds(revIds);
        for (Review review : reviews)
        {
            if (ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), null, UserActionManager.ACTION_VIEW, review) )
            {
                // Each kept review becomes one DetailedReviewData, and its model state is
                // converted to the data-layer state by spiUtils.
                DetailedReviewData.Builder reviewBuilder = new DetailedReviewData.Builder();
                reviewBuilder.setPermaId(review.getPermaId());
                reviewBuilder.setState(spiUtils.modelStateToDataState(review.getState()));
                reviewBuilder.setName(review.getName());
                // Reviewers are gathered into a set. The last constructor argument records whether
                // that reviewer has completed their part in this review.
                Set<ReviewerData> reviewers = new HashSet<ReviewerData>();
                for (FecruUser reviewer : review.getReviewers())
                {
                    ReviewerData reviewerData = new ReviewerData(reviewer.getUsername(), reviewer.getDisplayName(), AvatarTypeInfo.getAvatarUrl(reviewer.getUsername(), null), review.isCompletedParticipant(reviewer));
                    reviewers.add(reviewerData);
                }
                reviewBuilder.setReviewers(new Reviewers(reviewers));
                reviewBuilder.setCloseDate(review.getClosedDate());

                reviewDatas.add(reviewBuilder.build());
            }
        }
        return reviewDatas;
    }

}
