package com.evbevex.fisheye.search.query;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search returns.
 */
public class ReturnClause {
    /** A field a search returns. */
    public interface Field {
    }

    /** The number of matching revisions. */
    public static class CountRevisionsField implements Field {
    }

    private final List<Field> fields = new ArrayList<Field>();

    public void addField(Field field) {
        fields.add(field);
    }

    public List<Field> getFields() {
        return fields;
    }
}
