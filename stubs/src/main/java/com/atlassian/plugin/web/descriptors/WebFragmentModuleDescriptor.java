// Stand-in for the plugin framework's web fragment of a plugin descriptor (a web section, item or panel).
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.web.model.WebLabel;

import java.util.Map;

public abstract class WebFragmentModuleDescriptor {
    private final String completeKey;
    private final String name;
    private final WebLabel webLabel;
    private final int weight;
    private final Map<String, String> params;

    protected WebFragmentModuleDescriptor(String completeKey, String name, WebLabel webLabel, int weight, Map<String, String> params) {
        this.completeKey = completeKey;
        this.name = name;
        this.webLabel = webLabel;
        this.weight = weight;
        this.params = params;
    }

    /** The plugin's key and the fragment's key, "plugin:key". */
    public String getCompleteKey() {
        return completeKey;
    }

    public String getName() {
        return name;
    }

    public WebLabel getWebLabel() {
        return webLabel;
    }

    public int getWeight() {
        return weight;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
