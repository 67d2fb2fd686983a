package com.evbevex.fisheye.web.util;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Names repositories in messages; the repositories a user may see; links to repository paths.
 */
public class RepositoryUtil {
    /** "name" or "display name (name)". */
    public static String formatRepository(String name, String displayName) {
        // The name alone when the display name is null, empty or the same: ("core", "Core Libs")
        // gives "Core Libs (core)".
        return displayName == null || displayName.isEmpty() || displayName.equals(name) ? name : displayName + " (" + name + ")";
    }

    /** The repositories of the program that the user may see. */
    public static List<RepositoryHandle> repositories(Principal user) {
        RepositoryManager repositoryManager = SpringContext.getComponent("repositoryManager");
        UserManager userManager = AppConfig.getsConfig().getUserManager();
        List<RepositoryHandle> visible = new ArrayList<>();
        // Keeps the manager's order; permission is checked anew for each handle on every call.
        for (RepositoryHandle handle : repositoryManager.getHandles()) {
            if (userManager.hasPermissionToAccess(user, handle)) {
                visible.add(handle);
            }
        }
        return visible;
    }

    /** The URL part "/REPO/PATH[?QUERY]" of a path of the repository. */
    public static String getPhysicalPathUrl(Path path, WaybackSpec waybackSpec, RepositoryEngine engine, String repname,
                                            String queryString) {
        // The root gives just "/REPO"; repname goes in as given, and a null or empty query adds no
        // "?".
        return "/" + repname + (path.isRoot() ? "" : "/" + path.getAsUrl()) + (Strings.isNullOrEmpty(queryString) ? "" : "?" + queryString);
    }
}
