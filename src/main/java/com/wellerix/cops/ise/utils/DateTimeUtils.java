/*
 * Converts between epoch milliseconds, ZonedDateTime values and formatted text, in a given zone or
 * the system default. Parsing first tries text that carries its own zone, then falls back to
 * reading it as a local date-time or date in the chosen zone. setTimeForMillis moves an instant to
 * a given wall-clock time on the same local date in a zone, and the millisecond constants serve
 * callers doing interval arithmetic.
 */
package com.wellerix.cops.ise.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

public final class DateTimeUtils {

    /**
     * These work out to 60,000, 3,600,000 and 86,400,000 milliseconds.
     */
    public static final long MIN_IN_MS = 60 * 1000L;
    public static final long HOUR_IN_MS = 60 * MIN_IN_MS;
    public static final long DAY_IN_MS = 24 * HOUR_IN_MS;

    private DateTimeUtils() { }

    public static long setTimeForMillis(final long millis, final ZoneId timeZone,
                                        final int hour, final int minute) {
        return setTimeForMillis(millis, timeZone, hour, minute, 0, 0);
    }

    /**
     * Works on the local date in timeZone, so the same millis can land on different days in
     * different zones; for example, millis 0 in UTC with 09:30 gives 1970-01-01T09:30Z, which is
     * 34,200,000.
     */
    public static long setTimeForMillis(final long millis, final ZoneId timeZone, final int hour,
                                        final int minute, final int second, final int nano) {
        final ZonedDateTime zdt = toZonedDateTime(millis, timeZone)
                .withHour(hour)
                .withMinute(minute)
                .withSecond(second)
                .withNano(nano);
        return toMillis(zdt);
    }

    public static ZonedDateTime toZonedDateTime(final long millis) {
        return toZonedDateTime(millis, ZoneId.systemDefault());
    }

    public static ZonedDateTime toZonedDateTime(final long millis, final ZoneId timeZone) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), timeZone);
    }

    public static ZonedDateTime toZonedDateTime(final String datetime, final DateTimeFormatter formatter) {
        return toZonedDateTime(datetime, formatter, null);
    }

    public static ZonedDateTime toZonedDateTime(final String datetime, final DateTimeFormatter formatter,
                                                final ZoneId timeZone) {
        // With no timeZone, the formatter's own zone is used, so the formatter must then carry a
        // zone.
        final ZoneId timeZoneToUse = (timeZone == null) ? formatter.getZone() : timeZone;
        try {
            // A parsed offset is converted while keeping the instant, so "10:00+02:00" read with
            // UTC becomes 08:00Z.
            return ZonedDateTime.parse(datetime, formatter).withZoneSameInstant(timeZoneToUse);
        } catch (final DateTimeParseException e) {
            // Text without a zone is read in timeZoneToUse, at midnight when it holds no time.
            final TemporalAccessor local =
                    formatter.parseBest(datetime, LocalDateTime::from, LocalDate::from);
            // parseBest tries LocalDateTime before LocalDate, and text that fits neither throws
            // DateTimeParseException out of this catch.
            return (local instanceof LocalDateTime) ? ((LocalDateTime) local).atZone(timeZoneToUse)
                    : ((LocalDate) local).atStartOfDay(timeZoneToUse);
        }
    }

    public static long toMillis(final ZonedDateTime zdt) {
        return zdt.toInstant().toEpochMilli();
    }

    /**
     * Zone-less text is read in the formatter's zone, since no explicit zone is passed.
     */
    public static long toMillis(final String datetime, final DateTimeFormatter formatter) {
        return toMillis(toZonedDateTime(datetime, formatter));
    }

    /**
     * The formatter must carry a zone, because it sets the zone the instant is shown in.
     */
    public static String toDatetimeString(final long millis, final DateTimeFormatter formatter) {
        return toZonedDateTime(millis, formatter.getZone()).format(formatter);
    }
}
