// Stand-in for the plugin framework's web panel at a location of a page.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.Map;

public class WebPanelModuleDescriptor extends WebFragmentModuleDescriptor {
    private final String location;
    private final WebPanel panel;

    public WebPanelModuleDescriptor(String completeKey, String name, String location, WebPanel panel, int weight, Map<String, String> params) {
        super(completeKey, name, new WebLabel(name), weight, params);
        this.location = location;
        this.panel = panel;
    }

    public String getLocation() {
        return location;
    }

    public WebPanel getModule() {
        return panel;
    }
}
