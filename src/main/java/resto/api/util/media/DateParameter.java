/*
 * Wraps a Date parsed from a request string. valueOf tries the DateUtils.DATE_FORMAT pattern
 * first, then the ISO date-time pattern. Construction and getDate both pass the date through
 * DateUtils copy helpers.
 */
package resto.api.util.media;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

public class DateParameter {
    private Date date;

    public DateParameter(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    /**
     * A null input yields null rather than an exception, so callers must handle a missing
     * parameter themselves.
     */
    @Nullable
    public static DateParameter valueOf(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        ParseException pe = null;
        DateTimeParseException dtpe = null;
        try {
            return new DateParameter(DateUtils.DATE_FORMAT.parse(dateStr));
        } catch (ParseException ex) {
            pe = ex;
        }
        // Runs only when the first format rejected the string, so the first format wins whenever
        // both accept the input.
        try {
            LocalDateTime localDateTime = LocalDateTime.parse(dateStr, DateTimeFormatter.ISO_DATE_TIME);
            Date result = DateUtils.toDate(localDateTime);
            return new DateParameter(result);
        } catch (DateTimeParseException ex) {
            dtpe = ex;
        }
        // Both parse failures are attached as suppressed exceptions, so the cause from each
        // attempt stays visible.
        final RuntimeException ex = new IllegalArgumentException(String.format("Error while parsing date '%s'", dateStr));
        ex.addSuppressed(pe);
        ex.addSuppressed(dtpe);
        throw ex;
    }

    @NotNull
    public Date getDate() {
        return DateUtils.copyDateNotNull(date);
    }
}
