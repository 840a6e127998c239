/*
 * JAX-RS text provider that reads a request body into a java.util.Date and writes a Date back as
 * date-only ISO text. readFrom decodes the body to a string and hands it to parse. parse checks
 * the string against the DateFormat patterns in declaration order and maps a parse failure to an
 * HTTP 400 response. The static helpers parseXsDate and parseBizDaysCriteria serve callers that
 * need localized DisplayableException errors rather than HTTP responses.
 */
package resto.api.util.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.message.internal.AbstractMessageReaderWriterProvider;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NonNls;

import resto.DisplayableException;
import resto.index.BoundedInterval;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

/**
 * JAX-RS
 * <p>
 * Этот класс - провайдер, который отвечает за сериализацию дат в текст и обратно.
 */

@Produces({MediaType.TEXT_PLAIN, MediaType.WILDCARD})
@Consumes({MediaType.TEXT_PLAIN, MediaType.WILDCARD})
@Provider
public class DateProvider extends AbstractMessageReaderWriterProvider<Date> {

    @RegExp
    @NonNls
    public static final String DATE_REGEX = "\\d{4}-\\d{2}-\\d{2}";
    @RegExp
    @NonNls
    public static final String DATE_TIME_REGEX =
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}(?:Z|[+-]\\d{2}|[+-]\\d{2}:\\d{2})";

    // Declaration order matters: parse tries DATE before DATE_TIME and stops at the first pattern
    // that matches.
    public static enum DateFormat {
        DATE(DATE_REGEX, DateTimeFormatter.ISO_DATE),
        DATE_TIME(DATE_TIME_REGEX, DateTimeFormatter.ISO_DATE_TIME);
        public final String regex;
        public final Pattern pattern;
        public final DateTimeFormatter dateFormat;

        DateFormat(@RegExp @NonNls String regex, DateTimeFormatter dateFormat) {
            this.regex = regex;
            this.dateFormat = dateFormat;
            // Each pattern is compiled once, when the enum constant is created, and reused on
            // every parse call.
            pattern = Pattern.compile(regex);
        }

        public String getRegex() {
            return regex;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public DateTimeFormatter getDateFormat() {
            return dateFormat;
        }
    }

    public DateProvider() {
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Reading accepts exactly Date, while isWriteable also accepts subclasses.
        return type == Date.class;
    }

    @Override
    public Date readFrom(Class<Date> type, Type genericType,
                         Annotation[] annotations, MediaType mediaType,
                         MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        final String dateStr = readFromAsString(entityStream, mediaType);
        try {
            return parse(dateStr);
        } catch (IllegalArgumentException ex) {
            // The parse message becomes a plain-text UTF-8 400 response body, and the original
            // exception is kept as the cause.
            throw new WebApplicationException(ex, Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                    .entity(ex.getMessage())
                    .build());
        }
    }

    // The regex must match the whole string. The matching format's formatter then parses it, and
    // LocalDate keeps only the date fields, so any time part of a DATE_TIME value is dropped. If
    // no pattern matches, the method reaches the final throw.
    public Date parse(String dateStr) {
        for (DateProvider.DateFormat format : DateProvider.DateFormat.values()) {
            if (format.getPattern().matcher(dateStr).matches()) {
                try {
                    return DateUtils.toDate(LocalDate.parse(dateStr, format.getDateFormat()));
                } catch (DateTimeParseException ex) {
                    // The shape matched but the values did not form a valid date, such as month
                    // 13.
                    throw new IllegalArgumentException("Wrong date format: " + dateStr, ex);
                }
            }
        }
        throw new IllegalArgumentException("Wrong date format: " + dateStr);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Date.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(Date date, Class<?> type, Type genericType,
                        Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        writeToAsString(format(date), entityStream, mediaType);
    }

    public String format(Date date) {
        // The Date is converted to LocalDateTime and printed with ISO_DATE, so the output holds
        // only the yyyy-MM-dd part and the time is discarded.
        return DateUtils.toLocalDateTime(date).format(DateFormat.DATE.dateFormat);
    }

    public static BoundedInterval<Date> parseBizDaysCriteria(String from, String to) {
        final Date dateFrom = parseXsDate(from);
        final Date dateTo = parseXsDate(to);
        // Only a start strictly after the end is rejected; equal bounds pass through to
        // DateUtils.getBizDaysCriteria.
        if (dateFrom.after(dateTo)) {
            throw DisplayableException.error(
                    RestoServerErrors.Error_DateInterval_BeginningAfterEnding,
                    new Object[]{DateUtils.printXsDate(dateFrom), DateUtils.printXsDate(dateTo)});
        }
        return DateUtils.getBizDaysCriteria(dateFrom, dateTo);
    }

    public static Date parseXsDate(String dateString) {
        // The check runs before parsing: "yyyy-MM-dd" has length 10, so any trimmed input of 11 or
        // more characters fails here. Blank input fails with the same localized message as a parse
        // failure.
        if (StringUtils.isBlank(dateString) || dateString.trim().length() > "yyyy-MM-dd".length()) {
            throw DisplayableException.error(RestoServerResources.Import_date_parse_error_with_format, new Object[]{dateString, "yyyy-MM-dd"});
        }
        try {
            return DateUtils.parseXsDate(dateString);
        } catch (IllegalArgumentException ex) {
            // A parse failure from DateUtils is rethrown as a DisplayableException built with
            // message rather than error, and the original exception is attached through cause.
            throw DisplayableException.message(RestoServerResources.Import_date_parse_error_with_format, new Object[]{dateString, "yyyy-MM-dd"}).cause(ex);
        }
    }
}
