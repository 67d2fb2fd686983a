package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The definition of a metric (custom field) of a metrics configuration.
 */
public class CustomFieldDefData {
    private final String name;
    private final String label;
    private final String type;
    private final int configVersion;
    private final List<String> values;
    private final String defaultValue;

    public CustomFieldDefData(String name, String label, String type, int configVersion, List<String> values, String defaultValue) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.configVersion = configVersion;
        this.values = values;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public List<String> getValues() {
        return values;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
