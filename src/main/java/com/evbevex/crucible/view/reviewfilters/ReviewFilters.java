/*
 * Builds a ReviewFilterDef for each predefined key, combining review states with role conditions
 * on the instance's user, and hands out a blank custom filter. Built for a user, the project is
 * null; built for a project, the user is null. With a null user every role condition stays unset,
 * so a project's filters differ only in states and completion. FilterKey maps the string ids to
 * keys.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.evbevex.crucible.model.Project;
import com.atlassian.fecru.user.FecruUser;

/**
 * The predefined review filters of a user (or of a project's reviews), and the custom one.
 */
public class ReviewFilters {
    public enum FilterKey {
        ALL_REVIEWS("allReviews"), ALL_OPEN_REVIEWS("allOpenReviews"), ALL_CLOSED_REVIEWS("allClosedReviews"),
        DRAFT_REVIEWS("draftReviews"), TO_REVIEW("toReview"), TO_SUMMARIZE("toSummarize"),
        OUT_FOR_REVIEW("outForReview"), DRAFTS("drafts"), OPEN("open"), COMPLETED("completed"), CLOSED("closed"),
        TRASH("trash");

        private final String id;

        FilterKey(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** @return the key of that id, null for none */
        public static FilterKey fromId(String id) {
            // Linear, case-sensitive match; an unknown or null id returns null.
            for (FilterKey key : values()) {
                if (key.id.equals(id)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * "Dead" is in neither list, so only TRASH finds dead reviews.
     */
    private static final String[] OPEN_STATES = {"Draft", "Approval", "Review", "Summarize"};
    private static final String[] CLOSED_STATES = {"Closed", "Rejected"};

    private final FecruUser user;
    private final Project project;

    public ReviewFilters(FecruUser user) {
        this.user = user;
        this.project = null;
    }

    public ReviewFilters(Project project) {
        this.user = null;
        this.project = project;
    }

    public ReviewFilterDef getFilterDefByKey(FilterKey key) {
        ReviewFilterDef def;
        switch (key) {
            // No states gives a null state, which matches reviews in any state.
            case ALL_REVIEWS: def = new ReviewFilterDef(); break;
            case ALL_OPEN_REVIEWS: def = new ReviewFilterDef(OPEN_STATES); break;
            case ALL_CLOSED_REVIEWS: def = new ReviewFilterDef(CLOSED_STATES); break;
            case DRAFT_REVIEWS: def = new ReviewFilterDef("Draft"); break;
            // Reviews in Review state where the user is a reviewer who has not completed.
            case TO_REVIEW:
                def = new ReviewFilterDef("Review");
                def.reviewer = user;
                def.complete = Boolean.FALSE;
                break;
            case TO_SUMMARIZE:
                def = new ReviewFilterDef("Summarize");
                def.moderator = user;
                break;
            // With orRoles, the user needs only one of creator, author or moderator.
            case OUT_FOR_REVIEW:
                def = new ReviewFilterDef("Review");
                def.creator = user;
                def.author = user;
                def.moderator = user;
                def.orRoles = true;
                break;
            case DRAFTS:
                def = new ReviewFilterDef("Draft", "Approval");
                def.creator = user;
                def.author = user;
                def.moderator = user;
                def.orRoles = true;
                break;
            case OPEN:
                def = new ReviewFilterDef(OPEN_STATES);
                def.creator = user;
                def.author = user;
                def.moderator = user;
                def.orRoles = true;
                break;
            // Same state and role as TO_REVIEW, but the reviewer has completed.
            case COMPLETED:
                def = new ReviewFilterDef("Review");
                def.reviewer = user;
                def.complete = Boolean.TRUE;
                break;
            // The only filter that also counts the user as a reviewer among the alternative roles.
            case CLOSED:
                def = new ReviewFilterDef(CLOSED_STATES);
                def.creator = user;
                def.author = user;
                def.moderator = user;
                def.reviewer = user;
                def.orRoles = true;
                break;
            // Only creator or moderator; the author role is left unset.
            case TRASH:
                def = new ReviewFilterDef("Dead");
                def.creator = user;
                def.moderator = user;
                def.orRoles = true;
                break;
            default: return null;
        }
        // Every predefined filter gets this instance's project, or null for a user's filters.
        def.project = project;
        return def;
    }

    /** @return a filter with no conditions, for the caller to set */
    public ReviewFilterDef getCustomFilterDef() {
        // Unlike the predefined filters, it gets neither this instance's user nor its project.
        return new ReviewFilterDef();
    }
}
