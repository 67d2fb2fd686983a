/*
 * Holds one web section for a page: name, key, location, label and a list of WebItemData. All of
 * them are set once by the constructor and read through getters with no checks, so a null items
 * list reaches callers as null.
 */
package com.evbevex.fisheye.web.webfragments;

import java.util.List;

/**
 * A web section as a page shows it: its label and, when asked for, its items.
 */
public class WebSectionData {
    private final String name;
    private final String key;
    private final String location;
    private final String label;
    /**
     * The list reference is kept as passed; the class neither copies nor wraps it.
     */
    private final List<WebItemData> items;

    public WebSectionData(String name, String key, String location, String label, List<WebItemData> items) {
        this.name = name;
        this.key = key;
        this.location = location;
        this.label = label;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public List<WebItemData> getItems() {
        return items;
    }
}
