package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.State;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states of the review workflow, looked up by the names stored with reviews.
 */
public class StateManager {
    public static final StateManager INSTANCE = new StateManager();

    private final Map<String, State> states = new LinkedHashMap<String, State>();
    private final State draft = add(new State("Draft", true, false, false));
    private final State approval = add(new State("Approval", false, false, false));
    private final State review = add(new State("Review", false, true, false));
    private final State summarize = add(new State("Summarize", false, false, false));
    private final State closed = add(new State("Closed", false, false, true));
    private final State dead = add(new State("Dead", false, false, true));
    private final State rejected = add(new State("Rejected", false, false, true));
    private final State unknown = add(new State("Unknown", false, false, false));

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
        return state == null ? unknown : state;
    }

    public boolean isStateName(String name) {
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
