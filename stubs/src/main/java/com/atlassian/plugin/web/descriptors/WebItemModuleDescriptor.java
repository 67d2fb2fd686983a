// Stand-in for the plugin framework's web item: a link shown in a section ("location/section-name").
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.web.model.WebIcon;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;

import java.util.Map;

public class WebItemModuleDescriptor extends WebFragmentModuleDescriptor {
    private final String section;
    private final WebLink link;
    private final WebLabel tooltip;
    private final WebIcon icon;
    private final String styleClass;

    /**
     * Takes its values ready-made, whereas the framework's descriptor reads them from the module's
     * XML element when the plugin is loaded.
     */
    public WebItemModuleDescriptor(String completeKey, String name, String section, WebLabel label, WebLabel tooltip,
                                   WebLink link, WebIcon icon, String styleClass, int weight, Map<String, String> params) {
        super(completeKey, name, label, weight, params);
        this.section = section;
        this.link = link;
        this.tooltip = tooltip;
        this.icon = icon;
        this.styleClass = styleClass;
    }

    public String getSection() {
        return section;
    }

    public WebLink getLink() {
        return link;
    }

    public WebLabel getTooltip() {
        return tooltip;
    }

    public WebIcon getIcon() {
        return icon;
    }

    public String getStyleClass() {
        return styleClass;
    }
}
