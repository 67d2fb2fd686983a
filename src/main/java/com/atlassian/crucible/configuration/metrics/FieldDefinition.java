package com.atlassian.crucible.configuration.metrics;

import com.evbevex.crucible.model.CustomField;

/**
 * The definition of a metric (custom field) in a version of the metrics configuration.
 */
public class FieldDefinition {
    private final int configVersion;
    private final String name;
    private final String label;

    /**
     * The configuration version ties the definition to the metrics version it was read from.
     */
    public FieldDefinition(int configVersion, String name, String label) {
        this.configVersion = configVersion;
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A field of this definition holding the value.
     */
    public CustomField makeCustomField(String value) {
        // The field keeps the definition's name and configuration version, but not its label.
        return new CustomField(name, configVersion, value);
    }
}
