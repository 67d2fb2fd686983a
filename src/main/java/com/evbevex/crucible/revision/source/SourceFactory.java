/*
 * Turns a source name into a Source for a principal. A name with the patch prefix becomes a
 * PatchSource once its id parses and the patch exists in the current Hibernate session. Any other
 * name becomes a RepositorySource once the repository is found and the principal may access it.
 * Unknown names, unparsable ids and refused principals all give null rather than an exception, and
 * getPatchSource asks on behalf of the effective user.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.managers.EncodedContentProvider;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;

/**
 * Makes the source of a name for a principal: "PATCH:n" is the source of patch n, any other name a repository of
 * config.xml.
 */
public class SourceFactory {
    /**
     * Case-sensitive prefix; the rest of the name must parse as an integer patch id.
     */
    public static final String PATCH_PREFIX = "PATCH:";

    private final EffectiveUserProvider effectiveUserProvider;
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    private final ContentManager contentManager;
    private final NotificationManager notificationManager;
    private final CommentManager commentManager;
    private final EncodedContentProvider encodedContentProvider;
    private final PatchManager patchManager;
    private final CommitterUserMappingManager committerUserMappingManager;

    public SourceFactory(EffectiveUserProvider effectiveUserProvider, RepositoryManager repositoryManager,
                         UserManager userManager, ContentManager contentManager,
                         NotificationManager notificationManager, CommentManager commentManager,
                         EncodedContentProvider encodedContentProvider, PatchManager patchManager,
                         CommitterUserMappingManager committerUserMappingManager) {
        this.effectiveUserProvider = effectiveUserProvider;
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.commentManager = commentManager;
        this.encodedContentProvider = encodedContentProvider;
        this.patchManager = patchManager;
        this.committerUserMappingManager = committerUserMappingManager;
    }

    /**
     * Checks the prefix only, so "PATCH:x" counts as a patch name here even though getSource
     * returns null for it.
     */
    public boolean isPatchSource(String name) {
        return name != null && name.startsWith(PATCH_PREFIX);
    }

    /**
     * @return the source, null when there is none of that name or the principal may not read it
     */
    public Source getSource(String name, Principal principal) {
        if (name == null) {
            return null;
        }
        if (isPatchSource(name)) {
            try {
                // Integer.valueOf accepts a sign, so "PATCH:-3" parses and is looked up, while
                // "PATCH:" or "PATCH:abc" land in the catch below.
                Integer id = Integer.valueOf(name.substring(PATCH_PREFIX.length()));
                if (HibernateUtil.currentSession().get(Patch.class, id) == null) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            // Only the patch's existence is checked on this path, not the principal; each call
            // makes a new PatchSource with this factory passed in.
            return new PatchSource(name, contentManager, notificationManager, commentManager, encodedContentProvider,
                    effectiveUserProvider, this, patchManager);
        }
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null) {
            return null;
        }
        // A super user skips the permission check; anyone else needs access to this repository
        // handle through the user manager.
        boolean authorized = Principal.SuperUser.isSuperUser(principal)
                || userManager.hasPermissionToAccess(principal, handle);
        if (!authorized) {
            return null;
        }
        // A repository without a running engine is still returned, with this reason set; the
        // AcquiredRepository is always marked authorized, since refused principals returned null
        // above.
        String reason = handle.getEngine() == null ? "The repository " + name + " is not running" : null;
        return new RepositorySource(name, new AcquiredRepository(handle, true, reason), contentManager,
                notificationManager, commentManager, encodedContentProvider, committerUserMappingManager);
    }

    public PatchSource getPatchSource(int patchId) {
        // The cast holds because a patch-prefixed name gives either a PatchSource or null.
        return (PatchSource) getSource(PATCH_PREFIX + patchId, effectiveUserProvider.getEffectivePrincipal());
    }
}
