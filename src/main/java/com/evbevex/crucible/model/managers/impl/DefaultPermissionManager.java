/*
 * Answers permission questions by loading the PrincipalAssociation grants a scheme holds for an
 * action name and checking them against the principal. The super user passes at once, while an
 * unknown action or a null scheme denies. Anonymous principals pass only through an Anonymous
 * grant on an action that allows anonymous permission. Other principals are resolved to a user and
 * pass through an all-users grant, a grant naming them, or a role grant matching one of their
 * roles in the review. getProjectsRoleCanDoActionIn queries role grants across projects directly.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.principalAssociations.AllUser;
import com.evbevex.crucible.model.principalAssociations.Anonymous;
import com.evbevex.crucible.model.principalAssociations.PrincipalAssociation;
import com.evbevex.crucible.model.principalAssociations.User;
import com.evbevex.fisheye.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grants an action when the scheme names it for anonymous users (to the anonymous principal), for every signed-in
 * user, for the user, or for a role the user holds in the review. The super user may do everything; an action
 * needing a Crucible licence is open only to licensed users.
 */
public class DefaultPermissionManager implements PermissionManager {
    private final UserManager userManager;

    public DefaultPermissionManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public boolean canPrincipalDoAction(PermissionScheme scheme, Principal principal, FecruUser user,
                                        String actionName, Review review) {
        // This check comes before the action name is looked up, so the super user passes even for
        // unknown action names.
        if (Principal.SuperUser.isSuperUser(principal)) {
            return true;
        }
        UserActionManager.Action action = UserActionManager.Action.getByName(actionName);
        if (action == null || scheme == null) {
            return false;
        }
        // Every grant kind for this scheme and action is loaded in one query, and the checks below
        // only filter it in memory.
        List<PrincipalAssociation> grants = HibernateUtil.typedList(HibernateUtil.currentSession()
                .createQuery("from " + PrincipalAssociation.class.getName()
                        + " pa where pa.permissionScheme = :scheme and pa.actionName = :action")
                .setEntity("scheme", scheme).setString("action", actionName));
        if (Principal.Anonymous.isAnon(principal)) {
            // For an anonymous principal, an Anonymous grant has no effect on an action that does
            // not allow anonymous permission.
            if (!action.allowsAnonymousPermission()) {
                return false;
            }
            for (PrincipalAssociation grant : grants) {
                if (grant instanceof Anonymous) {
                    return true;
                }
            }
            return false;
        }
        if (user == null) {
            // The licence lookup happens only when the caller passed no user. A user that is
            // passed in is used as is, even for actions that need a licence.
            user = action.isCrucibleLicenseRequired() ? userManager.getLicensedUser(principal.getUserName())
                    : userManager.getUser(principal.getUserName());
            if (user == null) {
                return false;
            }
        }
        // With no review, roles stays null, so role grants never match and only the all-users,
        // anonymous and user grants can grant.
        List<Role> roles = review == null ? null : review.getUsersRoles(user);
        for (PrincipalAssociation grant : grants) {
            // Since && binds tighter than ||, this reads AllUser or (Anonymous and anonymous
            // allowed). So a signed-in user may also do whatever anonymous users are granted.
            if (grant instanceof AllUser || grant instanceof Anonymous && action.allowsAnonymousPermission()) {
                return true;
            } else if (grant instanceof User && user.equals(((User) grant).getUser())) {
                return true;
            } else if (grant instanceof com.evbevex.crucible.model.principalAssociations.Role && roles != null
                    && roles.contains(new Role(((com.evbevex.crucible.model.principalAssociations.Role) grant).getRoleName()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isProjectVisible(Principal principal, Project project) {
        // A project whose scheme is null is hidden from everyone but the super user, because a
        // null scheme returns false.
        return canPrincipalDoAction(project.getPermissionScheme(), principal, null, UserActionManager.ACTION_VIEW, null);
    }

    @Override
    public Set<Integer> getProjectsRoleCanDoActionIn(Role role, String actionName) {
        List<Integer> ids = HibernateUtil.typedList(HibernateUtil.currentSession().createQuery("select p.id from Project p, "
                + com.evbevex.crucible.model.principalAssociations.Role.class.getName() + " r"
                + " where r.permissionScheme = p.permissionScheme and r.roleName = :role and r.actionName = :action")
                .setString("role", role.getName()).setString("action", actionName));
        // The set drops repeated ids, for example when two matching role grants share one scheme.
        return new HashSet<Integer>(ids);
    }
}
