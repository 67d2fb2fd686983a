/*
 * Lists the projects a principal may see. It loads every project in id order and keeps those the
 * PermissionManager reports visible, so the result keeps id order and is empty when none pass.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The projects a principal may see.
 */
public class SecureProjectManager {
    private final PermissionManager permissionManager;

    public SecureProjectManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public List<Project> getVisibleProjects(Principal principal) {
        List<Project> visible = new ArrayList<Project>();
        // Each project costs one visibility check, and with DefaultPermissionManager each check
        // runs its own grants query.
        for (Project project : HibernateUtil.<Project>typedList(
                HibernateUtil.currentSession().createQuery("from Project p order by p.id"))) {
            if (permissionManager.isProjectVisible(principal, project)) {
                visible.add(project);
            }
        }
        return visible;
    }
}
