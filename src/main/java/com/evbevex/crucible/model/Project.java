/*
 * Holds a project's key, name and permission scheme, and the defaults its reviews start from:
 * repository, duration, objectives, moderator, reviewers and reviewer groups. Apart from
 * getDefaultRepositoryNameIfFisheyeRepository, the methods only get or set fields. That method
 * looks up the repository manager in the Spring context on each call and returns the default
 * repository name only when the manager finds a repository of that name.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;

import java.util.HashSet;
import java.util.Set;

/**
 * A project groups reviews under a key (CR-12 is review 12 of the project with key CR) and holds their defaults
 * and permission scheme.
 */
public class Project {
    private Integer id;
    private String name;
    /**
     * The key that prefixes review perma ids. PermaIdKey.parsePermaId upper-cases the key part it
     * reads, so "cr-12" parses to key CR and number 12.
     */
    private String projKey;
    private PermissionScheme permissionScheme;
    private String defaultRepositoryName;
    private boolean storeRevisions;
    /**
     * Starts true, so a new project has moderators enabled until this is set otherwise.
     */
    private boolean moderatorEnabled = true;
    private boolean allowReviewersToJoin;
    private Integer defaultDuration;
    private String defaultObjectives;
    private FecruUser defaultModerator;
    /**
     * These sets start empty rather than null, and the getters return these same sets, so callers
     * change the defaults by adding to or removing from them directly.
     */
    private Set<FecruUser> defaultReviewers = new HashSet<FecruUser>();
    private Set<GroupName> defaultReviewerGroups = new HashSet<GroupName>();
    private Set<GroupName> allowedReviewerGroups = new HashSet<GroupName>();

    /**
     * Leaves every field unset except the flag and the empty sets initialised at their
     * declarations.
     */
    public Project() {
    }

    public Project(String name, String projKey, PermissionScheme permissionScheme) {
        this.name = name;
        this.projKey = projKey;
        this.permissionScheme = permissionScheme;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjKey() {
        return projKey;
    }

    public void setProjKey(String projKey) {
        this.projKey = projKey;
    }

    public PermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    public void setPermissionScheme(PermissionScheme permissionScheme) {
        this.permissionScheme = permissionScheme;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public boolean isStoreRevisions() {
        return storeRevisions;
    }

    public void setStoreRevisions(boolean storeRevisions) {
        this.storeRevisions = storeRevisions;
    }

    public boolean isModeratorEnabled() {
        return moderatorEnabled;
    }

    public void setModeratorEnabled(boolean moderatorEnabled) {
        this.moderatorEnabled = moderatorEnabled;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(boolean allowReviewersToJoin) {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    /**
     * Days a new review is given until due, or null for none.
     */
    public Integer getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(Integer defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public String getDefaultObjectives() {
        return defaultObjectives;
    }

    public void setDefaultObjectives(String defaultObjectives) {
        this.defaultObjectives = defaultObjectives;
    }

    public FecruUser getDefaultModerator() {
        return defaultModerator;
    }

    public void setDefaultModerator(FecruUser defaultModerator) {
        this.defaultModerator = defaultModerator;
    }

    public Set<FecruUser> getDefaultReviewers() {
        return defaultReviewers;
    }

    public Set<GroupName> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    public Set<GroupName> getAllowedReviewerGroups() {
        return allowedReviewerGroups;
    }

    /** The default repository, when it is a repository of config.xml; else null. */
    public String getDefaultRepositoryNameIfFisheyeRepository() {
        // The manager is fetched from the Spring context on every call rather than kept in a
        // field.
        RepositoryManager repositoryManager = SpringContext.getComponent(RepositoryManager.class, "repositoryManager");
        // The null check comes first, so a project with no default repository skips the lookup. A
        // name for which the manager returns no repository gives null, so callers get either the
        // name of a repository the manager knows or null.
        return defaultRepositoryName != null && repositoryManager.getRepository(defaultRepositoryName) != null
                ? defaultRepositoryName : null;
    }
}
