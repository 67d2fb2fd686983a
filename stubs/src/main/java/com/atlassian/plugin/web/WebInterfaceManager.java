// Stand-in for the plugin framework's web interface manager. It holds the web sections, items and panels of the
// atlassian-plugin.xml files on the class path (elements web-section, web-item with label, link, tooltip, styleClass
// and param; web-panel with its HTML in a resource element) and gives those of a location in weight order. Conditions
// are not evaluated: every fragment is displayable.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebFragmentModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebInterfaceManager {
    private final List<WebSectionModuleDescriptor> sections = new ArrayList<>();
    private final List<WebItemModuleDescriptor> items = new ArrayList<>();
    private final List<WebPanelModuleDescriptor> panels = new ArrayList<>();

    public WebInterfaceManager() throws Exception {
        Enumeration<URL> descriptors = getClass().getClassLoader().getResources("atlassian-plugin.xml");
        while (descriptors.hasMoreElements()) {
            try (InputStream in = descriptors.nextElement().openStream()) {
                load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
            }
        }
    }

    private void load(Element plugin) {
        String pluginKey = plugin.getAttribute("key");
        for (Element e : children(plugin, null)) {
            String key = pluginKey + ":" + e.getAttribute("key");
            String name = e.hasAttribute("name") ? e.getAttribute("name") : e.getAttribute("key");
            int weight = e.hasAttribute("weight") ? Integer.parseInt(e.getAttribute("weight")) : 0;
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p : children(e, "param")) {
                params.put(p.getAttribute("name"), p.getAttribute("value"));
            }
            if ("web-section".equals(e.getTagName())) {
                sections.add(new WebSectionModuleDescriptor(key, name, e.getAttribute("location"), label(e, "label"), weight, params));
            } else if ("web-item".equals(e.getTagName())) {
                String link = text(e, "link");
                items.add(new WebItemModuleDescriptor(key, name, e.getAttribute("section"), label(e, "label"), label(e, "tooltip"),
                        link == null ? null : new WebLink(link), null, text(e, "styleClass"), weight, params));
            } else if ("web-panel".equals(e.getTagName())) {
                String html = text(e, "resource");
                // The resource text is returned as it stands for any context, whereas the
                // framework renders a resource with the renderer that its type names.
                panels.add(new WebPanelModuleDescriptor(key, name, e.getAttribute("location"), context -> html, weight, params));
            }
        }
    }

    public List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map<String, Object> context) {
        return at(sections, WebSectionModuleDescriptor::getLocation, location);
    }

    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context) {
        return at(items, WebItemModuleDescriptor::getSection, section);
    }

    public List<WebPanelModuleDescriptor> getDisplayableWebPanelDescriptors(String location, Map<String, Object> context) {
        return at(panels, WebPanelModuleDescriptor::getLocation, location);
    }

    private static <T extends WebFragmentModuleDescriptor> List<T> at(List<T> all, Function<T, String> location, String wanted) {
        return all.stream().filter(d -> wanted.equals(location.apply(d)))
                .sorted(Comparator.comparingInt(WebFragmentModuleDescriptor::getWeight)).collect(Collectors.toList());
    }

    /**
     * Only the element's text is used, so a label or tooltip given by a key attribute, which the
     * framework resolves through i18n, becomes an empty label here.
     */
    private static WebLabel label(Element e, String tag) {
        String text = text(e, tag);
        return text == null ? null : new WebLabel(text);
    }

    private static String text(Element e, String tag) {
        List<Element> found = children(e, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
