// Stand-in for the plugin framework's web section: a named group of web items at a location.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.web.model.WebLabel;

import java.util.Map;

public class WebSectionModuleDescriptor extends WebFragmentModuleDescriptor {
    private final String location;

    public WebSectionModuleDescriptor(String completeKey, String name, String location, WebLabel label, int weight, Map<String, String> params) {
        super(completeKey, name, label, weight, params);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
