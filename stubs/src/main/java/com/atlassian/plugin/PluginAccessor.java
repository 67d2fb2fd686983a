// Stand-in for the plugin framework's access to the installed plugins. This program runs no plugins.
package com.atlassian.plugin;

public class PluginAccessor {
}
