package com.atlassian.fecru.plugin.commithook;

/**
 * The commit hooks plugin: its key, under which it acts, and what its pages show of it.
 */
public class PluginMetadata {
    public static final String PLUGIN_ID = "com.atlassian.fecru.commithooks";
    /**
     * One shared instance. getPluginId always returns PLUGIN_ID.
     */
    private static final PluginMetadata INSTANCE = new PluginMetadata();

    public static PluginMetadata instance() {
        return INSTANCE;
    }

    public String getPluginId() {
        return PLUGIN_ID;
    }
}
