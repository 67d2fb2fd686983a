/*
 * Presents the local server to the application-links framework as its host application, reporting
 * identity, name, base URL, icon and type, and mapping local repositories and projects to entity
 * references. The name and ID are fixed at construction: the name from the configured site URL,
 * the ID from the installation sid. Listing and existence checks read the current effective
 * principal on each call and filter through the user and permission managers, while the
 * no-permission variant and key lookups skip that filter. All references come from two private
 * factories that fail fast if their entity type is not registered.
 */
package com.atlassian.fecru.applinks;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.host.spi.AbstractInternalHostApplication;
import com.atlassian.applinks.host.spi.DefaultEntityReference;
import com.atlassian.applinks.host.spi.EntityReference;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.applinks.host.util.InstanceNameGenerator;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.ActionDispatcherServlet;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named feCruHostApplication and marked for export to plugins, so
 * other components share this instance rather than building their own.
 */
@Component (value = "feCruHostApplication")
@AvailableToPlugins
public class FeCruHostApplication extends AbstractInternalHostApplication implements HostApplication, InternalHostApplication
{
    private final ApplicationId applicationId;
    // Generated once from the site URL at construction; later changes to the site URL do not
    // update it, unlike getBaseUrl.
    private final String name;

    private final RootConfig rootConfig;
    private final ProjectManager projectManager;
    private final SecureProjectManager secureProjectManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final TypeAccessor typeAccessor;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;
    private final PermissionManager permissionManager;

    // Fixed base for help links, independent of the site URL.
    private final URI documentationBaseUri = URI.create("http://confluence.atlassian.com/display/APPLINKS");

    // Paths relative to the static directory; getStaticResourceUri prefixes them with the site URL
    // and the static directory name.
    private static final String CRU_ICON_PATH = "2static/images/cru_blue.png";
    private static final String FE_ICON_PATH = "2static/images/fe_blue-v2.png";

    @Autowired
    public FeCruHostApplication(RootConfig rootConfig,
                                ProjectManager projectManager,
                                EffectiveUserProvider effectiveUserProvider,
                                TypeAccessor typeAccessor,
                                PluginAccessor pluginAccessor,
                                SecureProjectManager secureProjectManager,
                                UserManager userManager,
                                RepositoryManager repositoryManager,
                                PermissionManager permissionManager) {
        super(pluginAccessor);

        this.rootConfig = rootConfig;
        this.projectManager = projectManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.typeAccessor = typeAccessor;
        this.secureProjectManager = secureProjectManager;
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.permissionManager = permissionManager;

        try {
            // A malformed site URL aborts construction with an unchecked exception, so the bean
            // cannot be created; the cause is logged only at debug level and is not chained.
            name = new InstanceNameGenerator().generateInstanceName(rootConfig.getSiteURL());
        } catch (MalformedURLException e) {
            Logs.APP_LOG.debug(e.getMessage(), e);
            throw new RuntimeException("siteUrl returned from RootConfig is not a valid URL. " + e.getMessage());
        }

        // The ID depends only on the sid, not on the site URL, so changing the URL keeps the same
        // application ID.
        applicationId = getApplicationIdFromSid();
    }

    public URI getIconUrl() {
        // Picks the icon by product mode; the result is null when the built string fails to parse,
        // because getStaticResourceUri returns null then.
        return AppConfig.isCrucible() ? getStaticResourceUri(FeCruHostApplication.CRU_ICON_PATH) : getStaticResourceUri(FeCruHostApplication.FE_ICON_PATH);
    }

    public URI getDocumentationBaseUrl() {
        return documentationBaseUri;
    }

    public String getName() {
        return name;
    }

    public ApplicationType getType() {
        // Throws NullPointerException with this message when the application type is not
        // registered, rather than returning null.
        return Preconditions.checkNotNull(
                typeAccessor.getApplicationType(FishEyeCrucibleApplicationType.class),
                "FishEyeCrucibleApplicationType not installed!"
        );
    }

    public Iterable<EntityReference> getLocalEntities() {

        // Read once and captured by the anonymous filter below, so every element is checked
        // against the user who made this call, even if iteration happens later.
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();

        // The result is a lazy Guava view: repositories first, then visible projects; the
        // permission filter and reference creation run when the caller iterates, over the
        // collections fetched here.
        return Iterables.concat(
                Iterables.transform(
                        Iterables.filter(
                                repositoryManager.getHandles(),
                                new Predicate<RepositoryHandle>()
                                {
                                    public boolean apply(RepositoryHandle handle)
                                    {
                                        return userManager.hasPermissionToAccess(principal, handle);
                                    }
                                }
                        ),
                        new Function<RepositoryHandle, EntityReference>()
                        {
                            public EntityReference apply(RepositoryHandle from)
                            {
                                // Repository references use the name as both key and display name.
                                return createFisheyeRepositoryEntityReference(from.getName());
                            }
                        }
                ),
                Iterables.transform(
                        secureProjectManager.getVisibleProjects(principal),
                        new Function<Project, EntityReference>()
                        {
                            public EntityReference apply(Project from)
                            {
                                return createCrucibleProjectEntityReference(from.getProjKey(), from.getName());
                            }
                        }
                )
        );
    }

    public boolean doesEntityExist(String key, Class<? extends EntityType> type) {
        return doesEntityExist(key, type, false);
    }

    // Same lookup, but any existing repository or project counts, regardless of the current user.
    public boolean doesEntityExistNoPermissionCheck(String key, Class<? extends EntityType> type)
    {
        return doesEntityExist(key, type, true);
    }

    private boolean doesEntityExist(String key, Class<? extends EntityType> type, boolean skipPermissionCheck)
    {
        Principal effectivePrincipal = effectiveUserProvider.getEffectivePrincipal();
        // A null principal is passed to the permission checks as is; the display name is only used
        // in log messages.
        String principalName = effectivePrincipal != null ? effectivePrincipal.getDisplayName() : null;
        
        // isAssignableFrom also accepts subtypes of these entity type classes; any other type
        // falls through to false.
        if (FishEyeRepositoryEntityType.class.isAssignableFrom(type)) {
            RepositoryHandle repository = repositoryManager.getRepository(key);
            if (repository == null)
            {
                Logs.APP_LOG.debug(String.format("Repository %s was not found when trying to determine if entity exists of type: %s", key, type));
                return false;
            }
            // With skipPermissionCheck true the user manager is never asked; a repository the user
            // cannot access returns false from doesEntityExist but true from
            // doesEntityExistNoPermissionCheck.
            boolean hasPemission = skipPermissionCheck || userManager.hasPermissionToAccess(effectivePrincipal, repository);
            if (!hasPemission)
            {
                Logs.APP_LOG.debug(String.format("Repository %s exists, however user %s does not have permission to access it.",
                        RepositoryUtil.formatRepository(repository.getName(), repository.getDisplayName()), principalName));
            }
            return hasPemission;
        } else if (FishEyeCrucibleProjectEntityType.class.isAssignableFrom(type)) {
            Project project = projectManager.getProjectByKey(key);
            if (project == null)
            {
                Logs.APP_LOG.debug(String.format("Project %s was not found when trying to determine if entity exists of type: %s", key, type));
                return false;
            }
            // Project visibility is decided by the permission manager, whereas repository access
            // is decided by the user manager.
            boolean hasPermission = skipPermissionCheck || permissionManager.isProjectVisible(effectivePrincipal, project);
            if (!hasPermission)
            {
                Logs.APP_LOG.debug(String.format("Project %s exists, however user %s does not have permission to access it.", project.getName(), principalName));
            }
            return hasPermission;
        }

        return false;
    }

    // Repository model objects need only a name, project model objects a key and a name.
    public EntityReference toEntityReference(Object o)
    {
        EntityReference ref;
        if (o instanceof RepositoryHandle) {
            ref = createFisheyeRepositoryEntityReference(((RepositoryHandle) o).getName());
        } else if (o instanceof RepositoryData) {
            ref = createFisheyeRepositoryEntityReference(((RepositoryData) o).getName());
        } else if (o instanceof RepositoryDataFE) {
            ref = createFisheyeRepositoryEntityReference(((RepositoryDataFE) o).getName());
        } else if (o instanceof com.atlassian.fisheye.spi.admin.data.RepositoryData) {
            ref = createFisheyeRepositoryEntityReference(((com.atlassian.fisheye.spi.admin.data.RepositoryData) o).getName());
        } else if (o instanceof Project) {
            final Project prj = (Project) o;
            ref = createCrucibleProjectEntityReference(prj.getProjKey(), prj.getName());
        } else if (o instanceof ProjectData) {
            final ProjectData prj = (ProjectData) o;
            ref = createCrucibleProjectEntityReference(prj.getKey(), prj.getName());
        } else {
            // Null matches no instanceof test, so it reaches this branch and fails on getClass
            // with NullPointerException; no null reference is ever returned.
            throw new IllegalArgumentException("Unsupported argument type: " + o.getClass().getName());
        }
        return ref;
    }

    // Returns null, not an exception, when the type is unsupported or no entity has the key.
    public EntityReference toEntityReference(String key, Class<? extends EntityType> type)
    {
        EntityReference ref = null;
        if (FishEyeRepositoryEntityType.class.isAssignableFrom(type))
        {
            // Existence is checked without regard to the current user, and the given key becomes
            // both key and name.
            if (doesEntityExistNoPermissionCheck(key, type))
            {
                ref = createFisheyeRepositoryEntityReference(key);
            }
        }
        else if (FishEyeCrucibleProjectEntityType.class.isAssignableFrom(type))
        {
            // Looked up directly, also without a permission check; key and name come from the
            // stored project, not the argument.
            Project project = projectManager.getProjectByKey(key);
            if (project != null)
            {
                ref = createCrucibleProjectEntityReference(project.getProjKey(), project.getName());
            }
        }
        return ref;
    }

    // The reference is ignored: only whether the effective user is an administrator decides.
    public boolean canManageEntityLinksFor(EntityReference entityReference)
    {
        return effectiveUserProvider.isAdmin();
    }

    @Override
    public ApplicationId getId()
    {
        return applicationId;
    }

    @Override
    public URI getBaseUrl()
    {
        try
        {
            // Parsed on every call, so it follows the current site URL configuration.
            return new URI(rootConfig.getSiteURL());
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException("RootConfig.getSiteURL() is not a valid URI!");
        }
    }

    public boolean hasPublicSignup()
    {
        // Reads the built-in security signup flag from the global configuration on each call.
        return AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
    }

    private URI getStaticResourceUri(String pathFromStaticDir)
    {
        // Built as site URL, slash, static directory name, slash, then the relative path.
        String urlString = rootConfig.getSiteURL() + "/" + ActionDispatcherServlet.STATIC_DIR + "/" + pathFromStaticDir;

        URI resourceUri = null;
        try
        {
            resourceUri = new URI(urlString);
        }
        catch (URISyntaxException e)
        {
            // An invalid result is logged as a warning and returned as null, which getIconUrl
            // passes on to its caller.
            Logs.APP_LOG.warn(String.format("static resource URI (%s) is not a valid URI, returning null", urlString));
        }

        return resourceUri;
    }

    private EntityReference createCrucibleProjectEntityReference(String key, String name)
    {
        // checkNotNull throws NullPointerException when the project entity type is not registered,
        // so no reference is built with a null type.
        return new DefaultEntityReference(
                key,
                name,
                Preconditions.checkNotNull(
                        typeAccessor.getEntityType(FishEyeCrucibleProjectEntityType.class),
                        FishEyeCrucibleProjectEntityType.class.getSimpleName() + " not installed!"
                ));
    }

    private EntityReference createFisheyeRepositoryEntityReference(String name)
    {
        // Same guard for the repository entity type; the name doubles as the key.
        return new DefaultEntityReference(
                name,
                name,
                Preconditions.checkNotNull(
                        typeAccessor.getEntityType(FishEyeRepositoryEntityType.class),
                        FishEyeRepositoryEntityType.class.getSimpleName() + " not installed!"
                ));

    }

    private ApplicationId getApplicationIdFromSid()
    {
        String sid = Preconditions.checkNotNull((new FisheyeVersionInfo()).getSid(), "sid");
        // nameUUIDFromBytes gives a name-based UUID, so the same sid always yields the same
        // application ID across restarts; a missing sid fails above with NullPointerException
        // naming sid.
        return new ApplicationId(UUID.nameUUIDFromBytes(sid.getBytes()).toString());
    }
}
