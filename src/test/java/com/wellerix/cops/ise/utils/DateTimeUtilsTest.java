/*
 * Checks DateTimeUtils conversions between text, epoch milliseconds and ZonedDateTime in the New
 * York zone, how setTimeForMillis sets a time of day including a daylight-saving gap, and
 * CommonUtils host naming and classpath resource loading.
 */
package com.wellerix.cops.ise.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class DateTimeUtilsTest {

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    void parsesWithAndWithoutZone() {
        DateTimeFormatter zoned = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        // A string with its own offset (Z) is converted to the same instant in New York, so 10:15
        // at UTC becomes 05:15 at -05:00.
        assertEquals("2024-03-01T05:15:30-05:00[America/New_York]",
                DateTimeUtils.toZonedDateTime("2024-03-01T10:15:30Z", zoned, NEW_YORK).toString());
        // A date-only pattern with a zone parses to the start of that day in New York and formats
        // back to the same text.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(NEW_YORK);
        assertEquals(1709269200000L, DateTimeUtils.toMillis("2024-03-01", day));
        assertEquals("2024-03-01", DateTimeUtils.toDatetimeString(1709269200000L, day));
        // A pattern with no zone treats the parsed time as New York wall-clock time instead of
        // shifting it.
        DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        assertEquals("2024-03-01T10:15-05:00[America/New_York]",
                DateTimeUtils.toZonedDateTime("2024-03-01 10:15", local, NEW_YORK).toString());
        // Text that does not match the pattern throws DateTimeParseException instead of returning
        // a value.
        assertThrows(java.time.format.DateTimeParseException.class, () -> DateTimeUtils.toMillis("03/01/2024", day));
    }

    @Test
    void setsTheTimeOfDayInTheGivenZone() {
        long noonUtc = 1709294400000L; // 2024-03-01T12:00:00Z, 07:00 in New York
        // The date is kept as it falls in New York and only the time of day is set to 23:30.
        assertEquals("2024-03-01T23:30-05:00[America/New_York]", DateTimeUtils.toZonedDateTime(
                DateTimeUtils.setTimeForMillis(noonUtc, NEW_YORK, 23, 30), NEW_YORK).toString());
        // 02:30 does not exist on 2024-03-10 in New York; it moves to 03:30 EDT.
        long springForward = DateTimeUtils.toMillis(DateTimeUtils.toZonedDateTime(1710072000000L, NEW_YORK));
        assertEquals("2024-03-10T03:30-04:00[America/New_York]", DateTimeUtils.toZonedDateTime(
                DateTimeUtils.setTimeForMillis(springForward, NEW_YORK, 2, 30), NEW_YORK).toString());
    }

    @Test
    void commonUtilsNameTheHostAndLoadResources() throws IOException {
        String host = CommonUtils.getLocalHostName();
        // Either form passes: a name containing a dot, or "Docker-" followed by the DOCKER_HOST
        // environment variable.
        assertEquals(true, host.contains(".") || host.equals("Docker-" + System.getenv("DOCKER_HOST")), host);
        assertEquals("tinylog.writer", CommonUtils.loadResource(CommonUtils.class, "tinylog.properties").substring(0, 14));
        // A missing resource throws NullPointerException rather than returning null or empty text.
        assertThrows(NullPointerException.class, () -> CommonUtils.loadResource(CommonUtils.class, "missing.txt"));
    }
}
