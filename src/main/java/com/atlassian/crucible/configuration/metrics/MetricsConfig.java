/*
 * Holds one version's metric fields, keyed by field name, one map for reviews and one for
 * comments. The maps are kept as given, not copied, so later changes to them show through the
 * getters.
 */
package com.atlassian.crucible.configuration.metrics;

import java.util.Map;

/**
 * A version of the metrics configuration: the fields reviews and comments may hold.
 */
public class MetricsConfig {
    private final Map<String, FieldDefinition> reviewFields;
    private final Map<String, FieldDefinition> commentFields;

    public MetricsConfig(Map<String, FieldDefinition> reviewFields, Map<String, FieldDefinition> commentFields) {
        this.reviewFields = reviewFields;
        this.commentFields = commentFields;
    }

    public Map<String, FieldDefinition> getReviewFields() {
        return reviewFields;
    }

    public Map<String, FieldDefinition> getCommentFields() {
        return commentFields;
    }
}
