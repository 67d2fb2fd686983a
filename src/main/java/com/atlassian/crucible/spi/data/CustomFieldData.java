package com.atlassian.crucible.spi.data;

/**
 * The value of a metric (custom field) of a comment, with the version of the metrics configuration it belongs to.
 */
public class CustomFieldData {
    /**
     * Ties the value to the configuration version it was recorded under, so it can be matched to
     * the CustomFieldDefData of that same version.
     */
    private final int configVersion;
    private final String value;

    public CustomFieldData(int configVersion, String value) {
        this.configVersion = configVersion;
        this.value = value;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public String getValue() {
        return value;
    }
}
