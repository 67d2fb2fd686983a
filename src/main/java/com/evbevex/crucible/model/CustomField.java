package com.evbevex.crucible.model;

/**
 * The value of a metric on a review or comment, under the metrics configuration version it was set with.
 */
public class CustomField {
    private Integer id;
    private String name;
    /**
     * The metrics configuration version the value was set under; matching by name in
     * CommonListMixin ignores it.
     */
    private int configVersion;
    private String value;

    CustomField() {
    }

    public CustomField(String name, int configVersion, String value) {
        this.name = name;
        this.configVersion = configVersion;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    /**
     * The name of the metric, as its definition names it.
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    /**
     * The value as people read it.
     */
    public String getHrValue() {
        // Returns the stored string unchanged, the same as getValue.
        return value;
    }
}
