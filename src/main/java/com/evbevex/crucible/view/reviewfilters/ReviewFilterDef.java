package com.evbevex.crucible.view.reviewfilters;

import com.evbevex.crucible.model.Project;
import com.atlassian.fecru.user.FecruUser;

/**
 * The conditions of a review filter; an unset (null) condition matches every review. The role conditions
 * (author, creator, moderator, reviewer) must all hold, or one of them with {@link #orRoles}.
 */
public class ReviewFilterDef {
    public Project project;
    public String[] state;
    public FecruUser author;
    public FecruUser creator;
    public FecruUser moderator;
    public FecruUser reviewer;
    public boolean orRoles;
    /** with a reviewer: whether that reviewer has completed */
    public Boolean complete;
    public Boolean allReviewersComplete;
    public Long fromDate;
    public Long toDate;

    ReviewFilterDef(String... state) {
        this.state = state.length == 0 ? null : state;
    }
}
