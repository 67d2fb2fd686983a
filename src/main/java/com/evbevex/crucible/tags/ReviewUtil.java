package com.evbevex.crucible.tags;

import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.config.SpringContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a principal may do on a review, and review texts.
 */
public class ReviewUtil {
    /** The longest review title taken from a commit message. */
    static final int MAX_TITLE_LENGTH = 255;

    /** Remembers per review the actions allowed, across the reviews of one listing. */
    public static class AllowedActionsCache {
        /**
         * Keyed by review id only. Entries are never removed, so a cache keeps the answers from
         * when they were first worked out.
         */
        final Map<Integer, Collection<UserActionManager.Action>> actions =
                new HashMap<Integer, Collection<UserActionManager.Action>>();
    }

    /** Remembers per review the transitions allowed. */
    public static class AllowedTransitionsCache {
        final Map<Integer, List<StateTransition>> transitions = new HashMap<Integer, List<StateTransition>>();
    }

    /** Remembers per review and action whether it is allowed. */
    public static class ActionAllowedCache {
        final Map<String, Boolean> allowed = new HashMap<String, Boolean>();
    }

    private static PermissionManager permissionManager() {
        return SpringContext.getComponent(PermissionManager.class, "permissionManager");
    }

    private static boolean canDo(Principal principal, String actionName, Review review) {
        return permissionManager().canPrincipalDoAction(review.getProject().getPermissionScheme(), principal, null,
                actionName, review);
    }

    /**
     * @param cache may be null
     * @return those of the actions the principal may take on the review
     */
    public static Collection<UserActionManager.Action> actionsAllowedForPrincipal(Principal principal,
            Collection<UserActionManager.Action> actions, Review review, AllowedActionsCache cache) {
        // A hit ignores the actions and principal passed in: a later call with other actions gets
        // the first call's answer for that review.
        if (cache != null && cache.actions.containsKey(review.getId())) {
            return cache.actions.get(review.getId());
        }
        List<UserActionManager.Action> allowed = new ArrayList<UserActionManager.Action>();
        for (UserActionManager.Action action : actions) {
            if (canDo(principal, action.getName(), review)) {
                allowed.add(action);
            }
        }
        if (cache != null) {
            cache.actions.put(review.getId(), allowed);
        }
        return allowed;
    }

    /**
     * @param cache may be null
     * @return the transitions out of the review's state that the principal may take
     */
    public static List<StateTransition> getStateActions(Principal principal, Review review,
                                                        AllowedTransitionsCache cache) {
        // A hit ignores the review's current state, so a state change after caching is not seen
        // through this cache.
        if (cache != null && cache.transitions.containsKey(review.getId())) {
            return cache.transitions.get(review.getId());
        }
        List<StateTransition> allowed = new ArrayList<StateTransition>();
        for (StateTransition t : StateManager.INSTANCE.getTransitionsFrom(review.getState())) {
            if (canDo(principal, t.getActionName(), review)) {
                allowed.add(t);
            }
        }
        if (cache != null) {
            cache.transitions.put(review.getId(), allowed);
        }
        return allowed;
    }

    public static boolean principalCanDoReviewAction(Principal principal, ActionAllowedCache cache, String actionName,
                                                     Review review) {
        // Same as the other overload, with the cache argument in another place.
        return principalCanDoReviewAction(principal, actionName, review, cache);
    }

    public static boolean principalCanDoReviewAction(Principal principal, String actionName, Review review,
                                                     ActionAllowedCache cache) {
        // The key holds the review id and action name, so each action of each review is cached
        // apart.
        String key = review.getId() + ":" + actionName;
        // Null means not yet worked out; a false answer is cached as well, so it is not asked
        // again.
        Boolean allowed = cache == null ? null : cache.allowed.get(key);
        if (allowed == null) {
            allowed = canDo(principal, actionName, review);
            if (cache != null) {
                cache.allowed.put(key, allowed);
            }
        }
        return allowed;
    }

    /**
     * @return the first non-blank line of a commit message, cut to the length of a review title; null for none
     */
    public static String extractReviewTitle(String text) {
        if (text == null) {
            return null;
        }
        // Splits on "\r\n", "\n" or a lone "\r", so messages with any line ending give the same
        // title.
        for (String line : text.split("\r?\n|\r")) {
            String title = line.trim();
            if (!title.isEmpty()) {
                // Long lines keep MAX_TITLE_LENGTH - 3 characters plus "...": a 300-character line
                // gives 252 + 3 = 255.
                return title.length() > MAX_TITLE_LENGTH ? title.substring(0, MAX_TITLE_LENGTH - 3) + "..." : title;
            }
        }
        // Reached for empty or all-blank text, which gives null, not an empty title.
        return null;
    }
}
