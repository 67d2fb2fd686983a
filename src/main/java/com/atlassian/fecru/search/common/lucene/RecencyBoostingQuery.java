package com.atlassian.fecru.search.common.lucene;

import com.atlassian.fisheye.bucket.TimeZoneVariables;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.function.CustomScoreProvider;
import org.apache.lucene.search.function.CustomScoreQuery;

/**
 * A query whose hits are ranked up the more recent they are (by an hours-since-epoch field).
 */
public class RecencyBoostingQuery extends Query {
    private final Query query;
    private final float boost;
    private final String hoursField;

    public RecencyBoostingQuery(Query query, float boost, String hoursField) {
        this.query = query;
        this.boost = boost;
        this.hoursField = hoursField;
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        final int now = TimeZoneVariables.reduceMillisToHours(System.currentTimeMillis());
        return new CustomScoreQuery(query) {
            @Override
            protected CustomScoreProvider getCustomScoreProvider(IndexReader segment) throws IOException {
                final int[] hours = FieldCache.DEFAULT.getInts(segment, hoursField);
                return new CustomScoreProvider(segment) {
                    @Override
                    public float customScore(int doc, float subQueryScore, float valSrcScore) {
                        // a hit of this hour scores 1 + boost times as much; the extra halves after a day, and so on
                        return subQueryScore * (1 + boost / (1 + Math.max(0, now - hours[doc]) / 24f));
                    }
                };
            }
        };
    }

    @Override
    public String toString(String field) {
        return "recent(" + query.toString(field) + ", " + hoursField + "^" + boost + ")";
    }
}
