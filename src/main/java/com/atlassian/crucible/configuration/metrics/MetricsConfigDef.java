package com.atlassian.crucible.configuration.metrics;

/**
 * A stored version of the metrics configuration. Its definition is XML:
 * {@code <metrics><review><field name="" label=""/>…</review><comment>…</comment></metrics>}.
 */
public class MetricsConfigDef {
    /**
     * Null until the database assigns it.
     */
    private Integer id;
    private int version;
    private String definition;

    /**
     * No-argument constructor for Hibernate, which loads these from the database.
     */
    MetricsConfigDef() {
    }

    public MetricsConfigDef(int version, String definition) {
        this.version = version;
        this.definition = definition;
    }

    public Integer getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getDefinition() {
        return definition;
    }
}
