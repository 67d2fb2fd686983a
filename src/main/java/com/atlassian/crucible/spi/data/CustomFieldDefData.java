/*
 * Immutable definition of one metric, pairing its name and label with a configuration version of
 * the same kind that CustomFieldData carries for a metric's value.
 */
package com.atlassian.crucible.spi.data;

/**
 * A metric (custom field) of a version of the metrics configuration.
 */
public class CustomFieldDefData {
    private final String name;
    private final String label;
    private final int configVersion;

    public CustomFieldDefData(String name, String label, int configVersion) {
        this.name = name;
        this.label = label;
        this.configVersion = configVersion;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getConfigVersion() {
        return configVersion;
    }
}
