package com.atlassian.crucible.plugins.ril.model;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The links of comments to JIRA issues, kept as the comments' JIRA issue keys.
 */
public class CommentIssueDao {
    private final ReviewManager reviewManager;

    public CommentIssueDao(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    /** The linked comments of the review, by comment id, in comment order from offset, at most limit. */
    public Map<Integer, CommentIssue> get(PermId<ReviewData> review, int offset, int limit) {
        // LinkedHashMap keeps the query's order by comment id.
        Map<Integer, CommentIssue> links = new LinkedHashMap<Integer, CommentIssue>();
        // An unknown review gives an empty map, not an error.
        Review r = reviewManager.getReviewByPermaId(review.getId());
        if (r != null) {
            // Only comments with an issue key count. Ordering by id keeps offset and limit paging
            // stable.
            List<Comment> comments = HibernateUtil.typedList(HibernateUtil.currentSession()
                    .createQuery("from Comment c where c.review = :review and c.jiraIssueKey is not null order by c.id")
                    .setParameter("review", r).setFirstResult(offset).setMaxResults(limit));
            for (Comment c : comments) {
                links.put(c.getId(), new CommentIssue(c.getId(), c.getJiraIssueKey()));
            }
        }
        return links;
    }

    /** Links the comment of the review to the issue. */
    public CommentIssue create(Integer commentId, String reviewKey, String issueKey) {
        // The key is set and committed within a transaction before the link is returned.
        HibernateUtil.ensureTransaction();
        Comment comment = (Comment) HibernateUtil.currentSession().get(Comment.class, commentId);
        // Replaces any issue key the comment held before.
        comment.setJiraIssueKey(issueKey);
        HibernateUtil.commitTransaction();
        return new CommentIssue(commentId, issueKey);
    }
}
