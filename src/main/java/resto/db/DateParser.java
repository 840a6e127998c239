/*
 * The text form of dates in the XML of data: ISO date and time with milliseconds and the zone offset
 * of the server (2024-03-01T14:05:00.000+03:00). Reading also accepts the form without offset (taken
 * in the server's zone), without milliseconds, and a bare date.
 */
package resto.db;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public final class DateParser {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private DateParser() {
    }

    @NotNull
    public static String convert(@NotNull Date date) {
        return FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    @NotNull
    public static Date convert(@NotNull String text) {
        String value = text.trim();
        try {
            if (value.length() <= 10) {
                return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            Instant instant = hasOffset(value)
                    ? OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
                    : LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ZoneId.systemDefault()).toInstant();
            return Date.from(instant);
        } catch (DateTimeParseException e) {
            throw RestoException.wrap(e).format("Cannot parse date: '%s'", text);
        }
    }

    private static boolean hasOffset(String value) {
        // the offset follows the time part: Z, +hh:mm or -hh:mm
        int timeStart = value.indexOf('T');
        return value.endsWith("Z") || timeStart > 0
                && (value.indexOf('+', timeStart) > 0 || value.indexOf('-', timeStart) > 0);
    }
}
