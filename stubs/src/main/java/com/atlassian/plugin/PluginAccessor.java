package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's access to the installed plugins. This program runs no plugins.
 */
public class PluginAccessor {
}
