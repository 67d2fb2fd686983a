package com.atlassian.fecru.plugin.commithook.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map (a template context) in one expression; the map built can still be changed.
 */
public class MapBuilder<K, V> {
    private final Map<K, V> map = new HashMap<>();

    public static <K, V> MapBuilder<K, V> builder() {
        return new MapBuilder<>();
    }

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public MapBuilder<K, V> putAll(Map<? extends K, ? extends V> values) {
        map.putAll(values);
        return this;
    }

    /** The map, typed as the caller takes it (a builder made without type arguments is one of objects). */
    @SuppressWarnings("unchecked")
    public <A, B> Map<A, B> build() {
        // A copy, so later puts on the builder do not change maps already built. The cast is not
        // checked, so a value of the wrong type fails only where it is read.
        return (Map<A, B>) new HashMap<>(map);
    }
}
