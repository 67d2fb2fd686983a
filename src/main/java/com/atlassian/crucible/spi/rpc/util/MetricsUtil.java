/*
 * Lists the comment fields of a metrics configuration as service field definitions, each tagged
 * with the version given.
 */
package com.atlassian.crucible.spi.rpc.util;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns metrics configurations into their service data.
 */
public class MetricsUtil {
    /** The comment metrics of the configuration. */
    public static List<CustomFieldDefData> toSPI(MetricsConfig config, int version) {
        List<CustomFieldDefData> fields = new ArrayList<CustomFieldDefData>();
        // A null comment-field map gives an empty list, not an error.
        if (config.getCommentFields() != null) {
            // The order follows the map's value iteration, and each field keeps only its name and
            // label.
            for (FieldDefinition field : config.getCommentFields().values()) {
                fields.add(new CustomFieldDefData(field.getName(), field.getLabel(), version));
            }
        }
        return fields;
    }
}
