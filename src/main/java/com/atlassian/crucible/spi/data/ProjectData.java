/*
 * Describes a review project: its identity, default repository, permission scheme and review
 * defaults for duration, reviewers, moderator and objectives. It also lists the users and groups
 * allowed to review. The class has only getters. Values are set through the nested
 * ProjectDataBuilder, which writes straight into the single instance it creates up front.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * A project of reviews as the services hand it out.
 */
public class ProjectData {
    private Integer id;
    private String name;
    private String key;
    private String defaultRepositoryName;
    /**
     * Boxed, so it is null when the builder never set it.
     */
    private Integer permissionSchemeId;
    private String permissionSchemeName;
    private boolean storeRevisions;
    private boolean allowReviewersToJoin;
    /**
     * Boxed and possibly null; no unit is fixed in this class.
     */
    private Integer defaultDuration;
    private List<String> defaultReviewerUsers;
    private List<String> defaultReviewerGroups;
    private String defaultModerator;
    private boolean moderatorEnabled;
    private List<String> allowedReviewerUsers;
    private List<String> allowedReviewerGroups;
    private String defaultObjectives;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public Integer getPermissionSchemeId() {
        return permissionSchemeId;
    }

    public String getPermissionSchemeName() {
        return permissionSchemeName;
    }

    public boolean isStoreRevisions() {
        return storeRevisions;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public Integer getDefaultDuration() {
        return defaultDuration;
    }

    public List<String> getDefaultReviewerUsers() {
        return defaultReviewerUsers;
    }

    public List<String> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    public String getDefaultModerator() {
        return defaultModerator;
    }

    public boolean isModeratorEnabled() {
        return moderatorEnabled;
    }

    public List<String> getAllowedReviewerUsers() {
        return allowedReviewerUsers;
    }

    public List<String> getAllowedReviewerGroups() {
        return allowedReviewerGroups;
    }

    public String getDefaultObjectives() {
        return defaultObjectives;
    }

    /**
     * Each builder owns exactly one ProjectData, and build returns that object itself, not a copy.
     * Setter calls after build still change the returned project, and building twice yields the
     * same instance. ReviewData's builder copies on build instead.
     */
    public static class ProjectDataBuilder {
        /**
         * Created with the builder, so every field starts at null or false until a setter runs.
         */
        private final ProjectData data = new ProjectData();

        /**
         * Equivalent to calling the constructor; each call gives a new builder with its own
         * ProjectData.
         */
        public static ProjectDataBuilder builder() {
            return new ProjectDataBuilder();
        }

        public ProjectDataBuilder setId(Integer id) { data.id = id; return this; }
        public ProjectDataBuilder setName(String name) { data.name = name; return this; }
        /**
         * Named setProjectKey, but it fills the key field that getKey returns.
         */
        public ProjectDataBuilder setProjectKey(String key) { data.key = key; return this; }
        public ProjectDataBuilder setDefaultRepositoryName(String name) { data.defaultRepositoryName = name; return this; }
        public ProjectDataBuilder setPermissionSchemeId(Integer id) { data.permissionSchemeId = id; return this; }
        public ProjectDataBuilder setPermissionSchemeName(String name) { data.permissionSchemeName = name; return this; }
        public ProjectDataBuilder setStoreRevisions(boolean store) { data.storeRevisions = store; return this; }
        public ProjectDataBuilder setAllowReviewersToJoin(boolean allow) { data.allowReviewersToJoin = allow; return this; }
        public ProjectDataBuilder setDefaultDuration(Integer duration) { data.defaultDuration = duration; return this; }
        /**
         * The list is stored by reference, so later changes by the caller show in the project; the
         * other list setters behave the same way.
         */
        public ProjectDataBuilder setDefaultReviewerUsers(List<String> users) { data.defaultReviewerUsers = users; return this; }
        public ProjectDataBuilder setDefaultReviewerGroups(List<String> groups) { data.defaultReviewerGroups = groups; return this; }
        public ProjectDataBuilder setDefaultModerator(String moderator) { data.defaultModerator = moderator; return this; }
        public ProjectDataBuilder setModeratorEnabled(boolean enabled) { data.moderatorEnabled = enabled; return this; }
        public ProjectDataBuilder setAllowedReviewerUsers(List<String> users) { data.allowedReviewerUsers = users; return this; }
        public ProjectDataBuilder setAllowedReviewerGroups(List<String> groups) { data.allowedReviewerGroups = groups; return this; }
        public ProjectDataBuilder setDefaultObjectives(String objectives) { data.defaultObjectives = objectives; return this; }

        /**
         * Hands out the builder's own instance, as described on the class.
         */
        public ProjectData build() {
            return data;
        }
    }
}
