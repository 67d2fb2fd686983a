/*
 * Defines the review actions as an enum that carries an internal name, display text, permission
 * text, three flags and the review types each action applies to. A lazily created singleton
 * indexes these actions by name and by review type. The enum builds its own name map in a static
 * block, and the singleton builds a parallel name map plus an EnumMap from review type to actions
 * when it is constructed. getAllowedActions hands the actions for a review's type to ReviewUtil,
 * which filters them against a principal's permissions. ensureActionExists turns an unknown name
 * into a NotFoundException.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.tags.ReviewUtil;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserActionManager {
    /**
     * getInstance creates this on first use under the class lock. resetForTests sets it to null so
     * the next getInstance builds a fresh instance.
     */
    private static UserActionManager INSTANCE;

    public static final String ACTION_VIEW = Action.ACTION_VIEW.getName();
    public static final String ACTION_CREATE = Action.ACTION_CREATE.getName();
    public static final String ACTION_ABANDON = Action.ACTION_ABANDON.getName();
    public static final String ACTION_DELETE = Action.ACTION_DELETE.getName();
    public static final String ACTION_SUBMIT = Action.ACTION_SUBMIT.getName();
    public static final String ACTION_APPROVE = Action.ACTION_APPROVE.getName();
    public static final String ACTION_REJECT = Action.ACTION_REJECT.getName();
    public static final String ACTION_SUMMARIZE = Action.ACTION_SUMMARIZE.getName();
    public static final String ACTION_CLOSE = Action.ACTION_CLOSE.getName();
    public static final String ACTION_REOPEN = Action.ACTION_REOPEN.getName();
    public static final String ACTION_RECOVER = Action.ACTION_RECOVER.getName();
    public static final String ACTION_COMPLETE = Action.ACTION_COMPLETE.getName();
    public static final String ACTION_UNCOMPLETE = Action.ACTION_UNCOMPLETE.getName();
    public static final String ACTION_COMMENT = Action.ACTION_COMMENT.getName();
    public static final String ACTION_MOD_FILES = Action.ACTION_MOD_FILES.getName();

    public enum Action {
        /**
         * Arguments after the permission text are the acknowledgement flag, the licence flag, the
         * anonymous flag and then the review types. Constants using the four-argument form get no
         * acknowledgement, a required licence and REVIEW only.
         */
        ACTION_VIEW("action:viewReview", "View", "view a review or snippet", false, false, true, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_CREATE("action:createReview", "Create", "create a review or snippet", false, true, false, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_ABANDON("action:abandonReview", "Abandon", "abandon (i.e. cancel) a review", false),
        ACTION_DELETE("action:deleteReview", "Delete", "permanently delete a review or snippet", false, true, false, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_SUBMIT("action:submitReview", "Submit", "submit a review to the moderator for approval", false),
        ACTION_APPROVE("action:approveReview", "Approve", "approve a review (i.e. issue it to the reviewers)", false),
        ACTION_REJECT("action:rejectReview", "Reject", "reject a review submitted for approval", false),
        ACTION_SUMMARIZE("action:summarizeReview", "Summarize", "summarize a review", false),
        ACTION_CLOSE("action:closeReview", "Close", "close a review or snippet once it has been summarized", true, true, false, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_REOPEN("action:reopenReview", "Re-Open", "re-open a closed review or snippet", false, true, false, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_RECOVER("action:recoverReview", "Recover", "recover an abandoned review", false),
        ACTION_COMPLETE("action:completeReview", "Complete", "indicate they have completed a review", true, true, false, Review.ReviewType.REVIEW),
        ACTION_UNCOMPLETE("action:uncompleteReview", "Uncomplete", "indicate they have not completed a review, after indicating they have completed a review", false),
        ACTION_COMMENT("action:commentOnReview", "Comment", "add or remove a comment on a review", false),
        ACTION_MOD_FILES("action:modifyReviewFiles", "Edit Review Details", "change review details including the set of revisions being reviewed", false);

        private final String name;
        private final String displayName;
        private final String permissionDescription;
        private final boolean acknowledgeNeeded;
        /**
         * Enum constants are created before the static block runs, so the loop below sees every
         * constant.
         */
        private static Map<String, Action> mapByName;
        private final boolean crucibleLicenseRequired;
        private EnumSet<Review.ReviewType> reviewType;
        private final boolean allowsAnonymousPermission;

        static {
            mapByName = new HashMap<String, Action>();
            for (Action a : Action.values()) {
                mapByName.put(a.getName(), a);
            }
        }

        /**
         * For example, ACTION_ABANDON becomes acknowledgement false, licence true, anonymous
         * false, and applies to REVIEW only.
         */
        Action(String name, String displayName, String permissionDescription, boolean allowsAnonymousPermission) {
            this(name, displayName, permissionDescription, false, true, allowsAnonymousPermission, Review.ReviewType.REVIEW);
        }

        Action(String name,
               String displayName,
               String permissionDescription,
               boolean confirmationNeeded,
               boolean crucibleLicenseRequired,
               boolean allowsAnonymousPermission,
               Review.ReviewType... reviewTypes) {
            this.name = name;
            this.displayName = displayName;
            this.permissionDescription = permissionDescription;
            this.acknowledgeNeeded = confirmationNeeded;
            this.crucibleLicenseRequired = crucibleLicenseRequired;
            this.allowsAnonymousPermission = allowsAnonymousPermission;
            // EnumSet.copyOf throws IllegalArgumentException on an empty non-EnumSet collection,
            // so every constant must name at least one review type.
            this.reviewType = EnumSet.copyOf(Arrays.asList(reviewTypes));
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPermissionDescription() {
            return permissionDescription;
        }

        /**
         * For ACTION_ABANDON this yields "you are not authorized to abandon (i.e. cancel) a
         * review".
         */
        public String getPermissionViolationMsg() {
            return "you are not authorized to " + permissionDescription;
        }

        public boolean isAcknowledgeNeeded() {
            return acknowledgeNeeded;
        }

        public boolean isCrucibleLicenseRequired() {
            return crucibleLicenseRequired;
        }

        /**
         * Returns null for a name that no constant declares.
         */
        public static Action getByName(String name) {
            return mapByName.get(name);
        }

        public boolean allowsAnonymousPermission() {
            return allowsAnonymousPermission;
        }
    }

    public static synchronized UserActionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserActionManager();
        }
        return INSTANCE;
    }

    public static void resetForTests() {
        INSTANCE = null;
    }

    private Map<String, Action> actionMap = new HashMap<String, Action>();
    /**
     * A review type gets an entry only when at least one action names it. For a type with no
     * entry, get returns null.
     */
    private Map<Review.ReviewType, Set<Action>> mapByType = new EnumMap<Review.ReviewType, Set<Action>>(Review.ReviewType.class);

    private UserActionManager() {
        setUpActions();
    }

    private void setUpActions() {
        for (Action a : Action.values()) {
            putAction(a);
        }
    }
    private void putAction(Action a) {
        actionMap.put(a.getName(), a);
        // For example, ACTION_VIEW adds itself to both the REVIEW and SNIPPET sets, while
        // ACTION_ABANDON adds itself only to REVIEW. Each set is created on first use and is an
        // EnumSet, so it iterates in declaration order.
        for (Review.ReviewType type : a.reviewType) {
            Set<Action> typeActions = mapByType.get(type);
            if (typeActions == null) {
                typeActions = EnumSet.noneOf(Action.class);
                mapByType.put(type, typeActions);
            }
            typeActions.add(a);
        }
    }

    public Action ensureActionExists(String actionName) throws NotFoundException {
        // A null name fails here with NullPointerException before any lookup.
        Preconditions.checkNotNull(actionName, "Action name is null");

        Action action= getAction(actionName);
        if (action != null) {
            return action;
        } else {
            // The list of names comes from the enum's own map rather than actionMap. Both are
            // filled from Action.values(), so they hold the same names, joined in HashMap order.
            throw new NotFoundException(String.format("Action: %s not found. Following actions are defined: %s", actionName, StringUtils.join(Action.mapByName.keySet(), ", ")));
        }
    }

    public Action getAction(String name) {
        return actionMap.get(name);
    }

    public Collection<Action> getActions() {
        // Returns the HashMap values view backed by actionMap, so iteration order is not
        // declaration order.
        return actionMap.values();
    }

    public Collection<Action> getAllowedActions(Principal principal, Review review, ReviewUtil.AllowedActionsCache permissionCache) {
        // The candidate actions are those registered for the review's type. This is null when no
        // action names that type.
        return ReviewUtil.actionsAllowedForPrincipal(principal, mapByType.get(review.getType()), review, permissionCache);
    }
}
