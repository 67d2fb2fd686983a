/*
 * Declares how reviews are stored and found. Reviews are added and deleted, and single reviews are
 * fetched by id or by perma id key. Lists can be built by project, JIRA issue key, state, due
 * date, parent or id collection, and counts can be taken per project or for a creation period. All
 * reviews can also be walked one by one with a visitor.
 */
package com.evbevex.crucible.model.dao;

import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.Path;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Stores and finds reviews.
 */
public interface ReviewDAO {
    void ensureInSession(Review review);

    void add(Review review);

    void delete(Review review);

    Review getById(Integer reviewId);

    Review getReviewByPermaId(PermaIdKey permaIdKey);

    List<Review> list();

    /**
     * The overload with two extra int arguments restricts the same project listing; the other
     * returns it whole.
     */
    List<Review> listWithProject(Project project, int start, int limit);

    List<Review> listWithProject(Project project);

    List<Review> listWithJiraIssueKey(String jiraIssueKey);

    int countReviewsInProject(Project project);

    List<Review> listReviewsInStateOrderedByCreateDateTime(String[] states, boolean inState);

    List<Review> listReviewsByDueDate(Project p, Date dueBefore);

    /**
     * Returns a fastutil map from String keys to primitive long values, so counts are read without
     * boxing.
     */
    Object2LongMap<String> getReviewCountForUsers(Path path, String repoName, Set<String> usersNormalized);

    /**
     * Returns a raw List, so callers must cast its elements themselves.
     */
    List searchReviewForTerms(List<String> terms, String selector, String grouper, Integer limit, String projectKey);

    int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project);

    List<Review> getReviewChildren(Review parent, String[] states, boolean inState);

    List<Review> getReviewsByIds(Collection<Integer> ids);

    /**
     * Hands each review to the visitor in turn instead of building one list of all of them.
     */
    void visitAllReviews(Visitor<Review> visitor);
}
