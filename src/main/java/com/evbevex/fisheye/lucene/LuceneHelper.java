package com.evbevex.fisheye.lucene;

import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;

/**
 * The kinds of fields the indexes keep.
 */
public class LuceneHelper {
    private static final String TIMESTAMP = "yyyyMMddHHmmssSSS";
    /**
     * UTC and fixed-width fields make text order match time order; FastDateFormat can be shared
     * across threads.
     */
    private static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance(TIMESTAMP,
            TimeZone.getTimeZone("UTC"));

    /** A value searched whole and kept. */
    public static Fieldable Indexed(String name, String value) {
        // null becomes "" because Field takes no null value; NO_NORMS drops the length weighting.
        return new Field(name, Strings.nullToEmpty(value), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    /** A value searched whole, kept, and weighed by its length. */
    public static Fieldable Keyword(String name, String value) {
        return new Field(name, Strings.nullToEmpty(value), Field.Store.YES, Field.Index.NOT_ANALYZED);
    }

    /** Text searched by its words, kept. */
    public static Fieldable Text(String name, String value) {
        return new Field(name, Strings.nullToEmpty(value), Field.Store.YES, Field.Index.ANALYZED);
    }

    /** The hours since the epoch of the last change, for ranking recent items up. */
    public static Fieldable lastModifiedField(Date date) {
        // A null date is indexed as hour 0.
        return new NumericField("lastUpdateHours").setIntValue(
                TimeZoneVariables.reduceMillisToHours(date == null ? 0 : date.getTime()));
    }

    /** The format dates are indexed in: sortable as text. */
    public static FastDateFormat getTimestampFormat() {
        return TIMESTAMP_FORMAT;
    }

    /** @return the date of an indexed timestamp, null for none */
    public static Date parseDate(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat on each call, because it is not thread-safe. UTC matches
            // TIMESTAMP_FORMAT, so formatting and parsing round-trip.
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(timestamp);
        } catch (ParseException e) {
            // Text that does not parse gives null, like a missing timestamp.
            return null;
        }
    }
}
