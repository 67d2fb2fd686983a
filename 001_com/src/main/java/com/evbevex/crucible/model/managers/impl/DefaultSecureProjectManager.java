package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The projects of the database that the permission manager lets a principal see.
 */
public class DefaultSecureProjectManager implements SecureProjectManager {
    private final PermissionManager permissionManager;

    public DefaultSecureProjectManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public List<Project> getVisibleProjects(Principal principal) {
        List<Project> visible = new ArrayList<Project>();
        for (Project project : HibernateUtil.<Project>typedList(HibernateUtil.currentSession().createQuery("from Project p order by p.id"))) {
            if (permissionManager.isProjectVisible(principal, project)) {
                visible.add(project);
            }
        }
        return visible;
    }
}
