package com.evbevex.fisheye.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as ISO 8601 text: 2026-12-24, 2026-12-24T10:00:00 (in a given time zone) or with an offset.
 */
public class ISO8601DateHelper {
    /** Text that is no ISO 8601 date. */
    public static class InvalidDateException extends Exception {
        public InvalidDateException(String message) {
            super(message);
        }
    }

    /** The date of the text; a date or time without an offset is read in the time zone. */
    public static Date parseAsTimeZone(String text, TimeZone timeZone) throws InvalidDateException {
        ZoneId zone = timeZone.toZoneId();
        // A date alone has exactly 10 characters and starts the day at midnight in the zone;
        // atStartOfDay uses the first valid time when a clock change skips midnight.
        String s = text.trim();
        try {
            if (s.length() == 10) {
                return Date.from(LocalDate.parse(s).atStartOfDay(zone).toInstant());
            }
            try {
                // Text with an offset keeps that offset, and the time zone is then ignored.
                return Date.from(OffsetDateTime.parse(s).toInstant());
            } catch (DateTimeParseException noOffset) {
                // Without an offset, the time is read in the given zone.
                return Date.from(LocalDateTime.parse(s).atZone(zone).toInstant());
            }
        } catch (DateTimeParseException e) {
            // The message quotes the text as given, before trimming.
            throw new InvalidDateException("\"" + text + "\" is not an ISO 8601 date");
        }
    }

    /** The date as ISO 8601 text with the UTC offset, null for none. */
    public static String toIsoDate(Date date) {
        return date == null ? null
                : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atOffset(java.time.ZoneOffset.UTC));
    }

    /** The date moved by a number of working days (Monday to Friday, in the time zone); negative moves back. */
    public static Date addWorkingDays(Date date, int days, TimeZone timeZone) {
        ZonedDateTime t = date.toInstant().atZone(timeZone.toZoneId());
        int step = days < 0 ? -1 : 1;
        // Zero days returns the same instant, even on a weekend. The time of day is kept; a Friday
        // plus 1 gives Monday, and a Saturday plus 1 also gives Monday.
        for (int left = Math.abs(days); left > 0; ) {
            t = t.plusDays(step);
            if (t.getDayOfWeek() != DayOfWeek.SATURDAY && t.getDayOfWeek() != DayOfWeek.SUNDAY) {
                left--;
            }
        }
        return Date.from(t.toInstant());
    }
}
