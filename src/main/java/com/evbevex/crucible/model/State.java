package com.evbevex.crucible.model;

import com.atlassian.crucible.spi.data.ReviewData;
import com.evbevex.crucible.model.managers.StateManager;

/**
 * A state of the review workflow, such as Draft or Review.
 */
public class State {
    private final String name;
    private final boolean draft;
    private final boolean review;
    private final boolean closedMeta;

    public State(String name, boolean draft, boolean review, boolean closedMeta) {
        this.name = name;
        this.draft = draft;
        this.review = review;
        this.closedMeta = closedMeta;
    }

    /**
     * The name stored with the review.
     */
    public String getName() {
        return name;
    }

    public boolean isDraftState() {
        return draft;
    }

    /**
     * True while reviewers are at work.
     */
    public boolean isReviewState() {
        return review;
    }

    /**
     * True for the states that end a review (Closed, Dead, Rejected).
     */
    public boolean isClosedMetaState() {
        return closedMeta;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The meta state the state belongs to: draft, open, closed or trash (abandoned). */
    public StateManager.MetaState getMetaState() {
        // Approval counts as draft even when its draft flag is false, and this test comes first,
        // so draft wins over the later checks.
        if (draft || name.equals("Approval")) {
            return StateManager.MetaState.DRAFT;
        } else if (name.equals("Dead")) {
            return StateManager.MetaState.TRASH;
        } else if (closedMeta) {
            return StateManager.MetaState.CLOSED;
        }
        // Every other state, Unknown included, falls to OPEN.
        return StateManager.MetaState.OPEN;
    }

    public boolean isDraftMetaState() {
        return getMetaState() == StateManager.MetaState.DRAFT;
    }

    public boolean isOpenMetaState() {
        // Unknown is left out here, though getMetaState gives OPEN for it.
        return getMetaState() == StateManager.MetaState.OPEN && !name.equals("Unknown");
    }

    public boolean isTrashMetaState() {
        return getMetaState() == StateManager.MetaState.TRASH;
    }

    /** Only drafts and abandoned reviews may be deleted. */
    public boolean isDeletable() {
        // Uses the draft flag, not the meta state, so Approval is not deletable.
        return draft || name.equals("Dead");
    }

    /** How the state reads in messages. */
    public String getVerbage() {
        return name + " state";
    }

    public StateType getStateType() {
        for (StateType type : StateType.values()) {
            // Matches the enum constant's name to the state name exactly, case included; a name
            // with no match gives UNKNOWN.
            if (type.reviewDataState.name().equals(name)) {
                return type;
            }
        }
        return StateType.UNKNOWN;
    }

    /** The kinds of state, with the state the services hand out. */
    public enum StateType {
        DRAFT(ReviewData.State.Draft), APPROVAL(ReviewData.State.Approval), REVIEW(ReviewData.State.Review),
        SUMMARIZE(ReviewData.State.Summarize), CLOSED(ReviewData.State.Closed), DEAD(ReviewData.State.Dead),
        REJECTED(ReviewData.State.Rejected), UNKNOWN(ReviewData.State.Unknown);

        private final ReviewData.State reviewDataState;

        StateType(ReviewData.State reviewDataState) {
            this.reviewDataState = reviewDataState;
        }

        public ReviewData.State getReviewDataState() {
            return reviewDataState;
        }
    }
}
