package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;

/**
 * A query whose hits are ranked up the more recent they are (by an hours-since-epoch field).
 */
public class RecencyBoostingQuery extends Query {
    private final Query query;
    private final float boost;
    /**
     * Name of the field holding hours since the epoch.
     */
    private final String hoursField;

    public RecencyBoostingQuery(Query query, float boost, String hoursField) {
        this.query = query;
        this.boost = boost;
        this.hoursField = hoursField;
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        return query.rewrite(reader);
    }

    @Override
    public String toString(String field) {
        // E.g. "recent(title:foo, hours^1.5)" for a title query, field "hours" and boost 1.5.
        return "recent(" + query.toString(field) + ", " + hoursField + "^" + boost + ")";
    }
}
