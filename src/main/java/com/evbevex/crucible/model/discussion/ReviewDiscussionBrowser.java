/*
 * Selects comments of one review through chained calls. where adds conditions and the include
 * methods pick kinds of comment. collect then loads every comment of the review ordered by id and
 * classifies each one by the root of its reply chain. A comment is kept only when its kind is
 * chosen and every condition holds. count and visit each call collect, so each of them runs the
 * query again in the current Hibernate session.
 */
package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects comments of a review, replies included: those of the review itself, of its items as a whole and on
 * lines of its items (all three when none is chosen), that meet every condition given.
 */
public class ReviewDiscussionBrowser {
    private final Review review;
    private final List<DiscussionClause> clauses = new ArrayList<DiscussionClause>();
    private boolean reviewComments;
    private boolean frxComments;
    private boolean inlineComments;

    public ReviewDiscussionBrowser(Review review) {
        this.review = review;
    }

    public ReviewDiscussionBrowser where(DiscussionClause clause) {
        clauses.add(clause);
        return this;
    }

    public ReviewDiscussionBrowser includeReviewComments() {
        reviewComments = true;
        return this;
    }

    public ReviewDiscussionBrowser includeFRXComments() {
        frxComments = true;
        return this;
    }

    public ReviewDiscussionBrowser includeInlineComments() {
        inlineComments = true;
        return this;
    }

    public List<Comment> collect() {
        // When no include method was called, comments of every kind pass; once any is called, only
        // the chosen kinds do.
        boolean all = !reviewComments && !frxComments && !inlineComments;
        List<Comment> comments = HibernateUtil.typedList(HibernateUtil.currentSession()
                .createQuery("from Comment c where c.review = :review order by c.id").setEntity("review", review));
        List<Comment> result = new ArrayList<Comment>();
        for (Comment c : comments) {
            Comment root = c;
            // Replies take the kind of the top comment they answer; for example, a reply to a
            // reply to an inline comment counts as inline.
            while (root.getReplyToComment() != null) {
                root = root.getReplyToComment();
            }
            // The item link is tested before the inline link, so a root that has both counts as an
            // item comment. A root with neither counts as a review comment.
            boolean kind = all || (root.getFrxComment() != null ? frxComments
                    : root.getInlineComment() != null ? inlineComments : reviewComments);
            if (kind && matches(c)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Conditions are joined by AND; with no where calls, every comment matches.
     */
    private boolean matches(Comment c) {
        for (DiscussionClause clause : clauses) {
            if (!clause.matches(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the whole filtered list only to measure it; nothing is cached between calls.
     */
    public int count() {
        return collect().size();
    }

    public void visit(CommentOperator operator) {
        for (Comment c : collect()) {
            operator.operate(c);
        }
    }
}
