// Stand-in for the plugin framework's plugin event bus. This program runs no plugins, so none are sent.
package com.atlassian.plugin.event;

public class PluginEventManager {
}
