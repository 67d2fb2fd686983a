package com.evbevex.crucible.model;

/**
 * A step of the review workflow: an action that takes a review from one state to another.
 */
public class StateTransition {
    private final State fromState;
    private final String actionName;
    private final State toState;

    /**
     * Immutable: the states and the action are fixed at creation, with no setters.
     */
    public StateTransition(State fromState, String actionName, State toState) {
        this.fromState = fromState;
        this.actionName = actionName;
        this.toState = toState;
    }

    public State getFromState() {
        return fromState;
    }

    public String getActionName() {
        return actionName;
    }

    public State getToState() {
        return toState;
    }
}
