package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;

import java.util.List;

/**
 * The projects as a user may see them.
 */
public interface SecureProjectManager {
    /** The projects the principal may see, by id. */
    List<Project> getVisibleProjects(Principal principal);
}
