package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.StateChangeLog;

import java.util.List;

/**
 * Keeps the state changes of reviews.
 */
public interface StateChangeLogManager {
    /**
     * The state changes of a review, oldest first (newest first when reversed).
     */
    List<StateChangeLog> getStateChanges(Integer reviewId, boolean reversed);

    /**
     * The state change with that id.
     */
    StateChangeLog getStateChangeById(Integer id);
}
