// Stand-in for the maker's application links library: a local entity by key, name and type.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.EntityType;

public class DefaultEntityReference implements EntityReference {
    private final String key;
    private final String name;
    private final EntityType type;

    public DefaultEntityReference(String key, String name, EntityType type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public EntityType getType() {
        return type;
    }
}
