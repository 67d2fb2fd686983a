package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;

import java.util.Set;

/**
 * Decides what a principal may do under a permission scheme.
 */
public interface PermissionManager {
    /**
     * @param user    the principal's user if the caller has it, else null (it is looked up)
     * @param review  the review acted on, for the grants to review roles; null for none
     */
    boolean canPrincipalDoAction(PermissionScheme scheme, Principal principal, FecruUser user, String actionName,
                                 Review review);

    /** Whether the principal may see the project's reviews. */
    boolean isProjectVisible(Principal principal, Project project);

    /** The ids of the projects whose schemes grant the action to the review role. */
    Set<Integer> getProjectsRoleCanDoActionIn(Role role, String actionName);
}
