package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;

import java.util.Map;
import java.util.Set;

/**
 * Something that holds metric values (custom fields) defined by a version of the metrics configuration.
 */
public interface CustomFieldList {
    /**
     * The version of the metrics definitions the fields follow, or null if not set.
     */
    Integer getMetricsVersion();

    /**
     * The definitions of the fields this object may hold, by name.
     */
    Map<String, FieldDefinition> getFieldDefinitions();

    /**
     * Null when no field has the name.
     */
    CustomField getFieldByName(String name);

    /**
     * CommonListMixin replaces a field of the same name, so each name is held once.
     */
    void addField(CustomField field);

    void removeField(CustomField field);

    /**
     * The fields held, each with its definition; fields no longer defined are left out.
     */
    Set<Map.Entry<FieldDefinition, CustomField>> getAllMappedFieldSet();
}
