/*
 * Keeps global product permissions as GlobalGroupPermission rows, one per group name with a flag
 * for each product. Users are checked against these rows through Crowd group membership. After
 * construction, addDefaultGroups seeds the two default grants, but only when the table has no rows
 * at all. Every read loads all grant rows and asks Crowd about each user-group pair. Writes create
 * the Crowd group when the directory lacks it.
 */
package com.atlassian.fisheye.user.permissions;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestriction;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.user.permissions.model.GlobalGroupPermission;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

/**
 * The permissions to use FishEye and Crucible, granted to groups (cru_global_permission); a user holds those of
 * its groups. A new database gets the default groups: fisheye-users may use FishEye, crucible-users Crucible.
 */
public class GlobalPermissionManager {
    private final CrowdService crowdService;
    private final TxTemplate txTemplate;

    public GlobalPermissionManager(CrowdService crowdService, TxTemplate txTemplate) {
        this.crowdService = crowdService;
        this.txTemplate = txTemplate;
    }

    @PostConstruct
    void addDefaultGroups() {
        txTemplate.execute(status -> {
            // The defaults are added only when no grant row exists, so a table emptied of grants
            // gets them again the next time this runs.
            if (grants().isEmpty()) {
                Logs.APP_LOG.info("Adding the default groups fisheye-users and crucible-users");
                addPermissionForGroup(GroupName.create("fisheye-users"), GlobalPermissionType.FISHEYE_USER);
                addPermissionForGroup(GroupName.create("crucible-users"), GlobalPermissionType.CRUCIBLE_USER);
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<GlobalGroupPermission> grants() {
        return HibernateUtil.currentSession().createQuery("from GlobalGroupPermission").list();
    }

    private static boolean grants(GlobalGroupPermission grant, GlobalPermissionType type) {
        return type == GlobalPermissionType.FISHEYE_USER ? grant.isFisheyeUser() : grant.isCrucibleUser();
    }

    /** Grants the permission to the group, adding the group when the directory lacks it. */
    public void addPermissionForGroup(GroupName group, GlobalPermissionType type) {
        txTemplate.execute(status -> {
            // A missing group is created in the directory first; a directory that refuses it
            // surfaces as IllegalArgumentException.
            if (crowdService.getGroup(group.getName()) == null) {
                try {
                    crowdService.addGroup(group);
                } catch (InvalidGroupException | OperationNotPermittedException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            // Groups are matched by exact name, and a new row is saved only when none matches.
            // Granting twice to one group therefore sets a flag on the same row, and this method
            // only ever sets flags to true.
            GlobalGroupPermission grant = grants().stream().filter(g -> g.getGroup().equals(group.getName())).findFirst()
                    .orElse(null);
            if (grant == null) {
                grant = new GlobalGroupPermission(group.getName());
                HibernateUtil.currentSession().save(grant);
            }
            if (type == GlobalPermissionType.FISHEYE_USER) {
                grant.setFisheyeUser(true);
            } else {
                grant.setCrucibleUser(true);
            }
            return null;
        });
    }

    public boolean hasPermission(String username, GlobalPermissionType type) {
        // For example, with the defaults, a user only in crucible-users gets true for
        // CRUCIBLE_USER and false for FISHEYE_USER; with no grant rows every user gets false.
        return grants().stream().anyMatch(g -> grants(g, type) && crowdService.isUserMemberOfGroup(username, g.getGroup()));
    }

    /** Whether the user holds all the permissions. */
    public boolean hasPermissions(String username, Collection<GlobalPermissionType> types) {
        // An empty collection yields true, as allMatch does over no elements.
        return types.stream().allMatch(type -> hasPermission(username, type));
    }

    public Iterable<String> getUsersWithPermission(GlobalPermissionType type) {
        // Lists every user name in the directory, with no restriction and no limit, then keeps
        // those holding the permission; each user therefore costs a full read of the grants plus
        // membership checks.
        EntityQuery<String> all = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .with(NullRestriction.INSTANCE).returningAtMost(EntityQuery.ALL_RESULTS);
        return StreamSupport.stream(crowdService.search(all).spliterator(), false)
                .filter(name -> hasPermission(name, type)).collect(Collectors.toList());
    }
}
