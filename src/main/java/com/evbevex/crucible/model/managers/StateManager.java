/*
 * Holds the review workflow as a fixed set of named states and the transitions between them, all
 * built once in the singleton INSTANCE. Each state is registered in a name-keyed map as its field
 * initializer runs. The instance initializer then expands every action into one transition per
 * source state. Lookups scan the transition list in insertion order, and unknown names fall back
 * to the Unknown state rather than null.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateTransition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states of the review workflow, looked up by the names stored with reviews.
 */
public class StateManager {
    public static final StateManager INSTANCE = new StateManager();

    /**
     * The map must be declared above the state fields, because Java runs field initializers in
     * text order and add() writes into this map; declared below them it would still be null when
     * add() runs.
     */
    private final Map<String, State> states = new LinkedHashMap<String, State>();
    private final State draft = add(new State("Draft", true, false, false));
    private final State approval = add(new State("Approval", false, false, false));
    private final State review = add(new State("Review", false, true, false));
    private final State summarize = add(new State("Summarize", false, false, false));
    private final State closed = add(new State("Closed", false, false, true));
    private final State dead = add(new State("Dead", false, false, true));
    private final State rejected = add(new State("Rejected", false, false, true));
    /**
     * Unknown is registered like the others. So isStateName("Unknown") is true, and getStateByName
     * returns this same object both for that name and for unmatched names.
     */
    private final State unknown = add(new State("Unknown", false, false, false));

    /** The groups of states the searches and filters use. */
    public enum MetaState {
        DRAFT, OPEN, CLOSED, TRASH
    }

    /**
     * The list is declared above the initializer block that fills it, for the same text-order
     * reason as the map.
     */
    private final List<StateTransition> transitions = new ArrayList<StateTransition>();

    {
        transition(UserActionManager.ACTION_SUBMIT, approval, draft);
        transition(UserActionManager.ACTION_APPROVE, review, draft, approval);
        transition(UserActionManager.ACTION_REJECT, rejected, approval);
        transition(UserActionManager.ACTION_SUMMARIZE, summarize, review);
        transition(UserActionManager.ACTION_CLOSE, closed, review, summarize);
        transition(UserActionManager.ACTION_REOPEN, review, summarize, closed, rejected);
        // Abandon reaches Dead from every state except Dead and Unknown. Recover is the only way
        // out of Dead, and it lands in Draft.
        transition(UserActionManager.ACTION_ABANDON, dead, draft, approval, review, summarize, closed, rejected);
        transition(UserActionManager.ACTION_RECOVER, draft, dead);
    }

    private void transition(String action, State to, State... froms) {
        for (State from : froms) {
            transitions.add(new StateTransition(from, action, to));
        }
    }

    /**
     * The transitions out of a state, in workflow order.
     */
    public List<StateTransition> getTransitionsFrom(State from) {
        // Scans the whole list on each call, and results follow the order of the transition calls.
        // For example, from Review it gives Summarize, Close, Abandon.
        List<StateTransition> result = new ArrayList<StateTransition>();
        for (StateTransition t : transitions) {
            if (t.getFromState().equals(from)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * @return the transition the action takes from the state, null when it takes none
     */
    public StateTransition getTransition(State from, String actionName) {
        // The first match wins, and each action appears at most once per source state. For
        // example, Reopen from Closed gives the transition to Review, while Reopen from Draft
        // gives null.
        for (StateTransition t : getTransitionsFrom(from)) {
            if (t.getActionName().equals(actionName)) {
                return t;
            }
        }
        return null;
    }

    private State add(State state) {
        states.put(state.getName(), state);
        return state;
    }

    /**
     * The state of a new review.
     */
    public State getFirstState() {
        return draft;
    }

    /**
     * @return the state of that name, or the Unknown state for a name that is none.
     */
    public State getStateByName(String name) {
        State state = states.get(name);
        // Callers never get null here. Names are case-sensitive map keys, so "draft" yields
        // Unknown.
        return state == null ? unknown : state;
    }

    public boolean isStateName(String name) {
        // Unlike getStateByName, this reports false for a name that matches no state.
        return states.containsKey(name);
    }

    public State getDraftState() {
        return draft;
    }

    public State getReviewState() {
        return review;
    }

    public State getClosedState() {
        return closed;
    }

    public State getDeadState() {
        return dead;
    }

    public State getRejectedState() {
        return rejected;
    }
}
