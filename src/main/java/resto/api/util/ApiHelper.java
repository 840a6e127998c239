/*
 * Helpers for the REST API layer: converting Guid collections to UUID lists, resolving a persisted
 * entity from an id-or-code DTO, formatting money, parsing ISO dates into a date interval
 * criteria, finding the invoked Jersey resource method, and reading a bounded, possibly
 * compressed, request body as text for logging. limitedHttpBodyRead relies on decompressStream and
 * always leaves the request's entity stream readable from the start, so the resource method still
 * gets the full original body.
 */
package resto.api.util;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.input.TeeInputStream;
import org.dom4j.io.OutputFormat;
import org.glassfish.jersey.server.internal.process.Endpoint;
import org.glassfish.jersey.server.internal.routing.RoutingContext;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.api.RestoApiUnsupportedEncodingException;
import resto.api.v1.dto.IdCodeDto;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.log4j.LoggingUtils;

/**
 * Вспомогательные методы для JavaAPI
 */
public final class ApiHelper {
    public static final OutputFormat OUTPUT_FORMAT = new OutputFormat();
    /**
     * The form is "text/plain; charset=UTF-8".
     */
    public static final String TEXT_PLAIN = MediaType.TEXT_PLAIN + "; charset=UTF-8";

    static {
        // Compact XML output: no indentation or line breaks, and empty elements are written as a
        // start tag plus an end tag instead of a self-closing tag.
        OUTPUT_FORMAT.setIndent(false);
        OUTPUT_FORMAT.setNewlines(false);
        OUTPUT_FORMAT.setExpandEmptyElements(true);
    }
    /**
     * isDisplayableContentType matches a Content-Type by string prefix against these, so
     * parameters such as a charset after the type do not prevent a match.
     */
    public static final MediaType[] DISPLAYABLE_MEDIA_TYPES = new MediaType[] {
            MediaType.APPLICATION_XML_TYPE,
            MediaType.APPLICATION_ATOM_XML_TYPE,
            MediaType.APPLICATION_XHTML_XML_TYPE,
            MediaType.APPLICATION_SVG_XML_TYPE,
            MediaType.APPLICATION_JSON_TYPE,
            MediaType.TEXT_PLAIN_TYPE,
            MediaType.TEXT_XML_TYPE,
            MediaType.TEXT_HTML_TYPE
    };

    /**
     * decompressStream compares against these exactly and case-sensitively, so "GZIP" is rejected
     * as unsupported.
     */
    public static final String[] SUPPORTED_ENCODINGS = {
            "gzip",
            "x-gzip",
            "deflate"
    };
    /**
     * Переводит коллекцию Guid в коллекцию UUID
     */
    @NotNull
    public static List<UUID> toUuidStrict(@NotNull final Collection<Guid> guids) {
        // Keeps the collection's iteration order; a null element throws NullPointerException when
        // the method reference is applied to it.
        return guids.stream().map(guid -> guid.toUUID()).collect(Collectors.toList());
    }
    @Contract("null -> null; !null -> !null")
    @Nullable
    public static List<UUID> toUuidNullable(@Nullable final Collection<Guid> guids) {
        return guids == null ? null : toUuidStrict(guids);
    }

    /**
     * The id takes priority: when it is set, the code is never consulted, even if the id lookup
     * fails. Without an id, exactly one non-deleted entity whose codeFunction value equals the
     * code must exist.
     */
    public static <T extends PersistedEntity> @NotNull T findEntityByParameter(@NotNull final Class<T> cls,
            @NotNull final IdCodeDto info, @NotNull final Function<? super T, String> codeFunction) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        String entityClassName = cls.getSimpleName();
        // Если задан идентификатор, он должен иметь приоритет перед кодом, который не всегда может быть уникален.
        if (info.getId() != null) {
            try {
                // Any exception from getStrict, not only absence, is reported as "not found" and
                // the original cause is dropped.
                return em.getStrict(cls, Guid.fromUUID(info.getId()));
            } catch (Exception cause) {
                throw RestoException.format(
                        "%s with id=%s is not found", entityClassName, info.getId());
            }
        }
        if (info.getCode() != null) {
            // Code lookup is a linear scan over a copy of every non-deleted entity of the class.
            List<T> entities = em.getAllNotDeletedCopy(cls);
            String code = info.getCode();
            try {
                // getOnlyElement throws NoSuchElementException for zero matches and
                // IllegalArgumentException for two or more; e.g. codes "A", "B", "A" searched for
                // "A" give the "Multiple entities" error.
                return Iterables.getOnlyElement(Collections2.filter(entities,
                        Predicates.compose(Predicates.equalTo(code), codeFunction)));
            } catch (NoSuchElementException cause) {
                throw RestoException.format(
                        "%s with code=%s is not found", entityClassName, code);
            } catch (IllegalArgumentException cause) {
                throw RestoException.format(
                        "Multiple entities of type %s with code=%s are found", entityClassName, code);
            }
        }
        // Reached only when both id and code are null.
        throw RestoException.format(
                "Neither code not id is specified to find entity of type '%s'", entityClassName);
    }

    /**
     * Форматирует денежную величину.
     */
    public static String format(BigDecimal value) {
        return DecimalUtils.MONEY_FORMAT.get().format(value);
    }

    /**
     * A null DTO yields null instead of an exception; otherwise the lookup rules and errors are
     * those of findEntityByParameter, matching on Department.FUNCTION_CODE.
     */
    public static @Nullable Department findDepartment(@Nullable final IdCodeDto departmentInfo) {
        return departmentInfo != null ? findEntityByParameter(
                Department.class, departmentInfo, Department.FUNCTION_CODE) : null;
    }

    /**
     * Returns (false, reason) for a non-text Content-Type or an unsupported encoding, otherwise
     * (true, text) with at most limit decoded bytes. Reading limit + 1 bytes detects truncation:
     * with limit 10, a 15-byte body reads 11 bytes, shows 10 and adds the truncation suffix, while
     * a 10-byte body reads 10 and gets no suffix.
     */
    @NotNull
    public static Pair<Boolean, String> limitedHttpBodyRead(@NotNull final ContainerRequestContext request,
                                                            final int limit) throws IOException {
        Pair<byte[], Integer> decompressed;
        int bytesRead;
        if (!request.hasEntity()) {
            return Pair.create(true, null);
        }
        final String contentType = request.getHeaderString(HttpHeaders.CONTENT_TYPE);
        // A missing Content-Type counts as displayable.
        if (contentType != null && !isDisplayableContentType(contentType)) {
            return Pair.create(false,
                    String.format("Non-text body (Content-Type: %s)", contentType));
        }
        final String contentEncoding = request.getHeaderString(HttpHeaders.CONTENT_ENCODING);
        if (contentEncoding == null) {
            // The pushback buffer of limit + 1 bytes can hold every byte the limited read may
            // take, and the wrapper becomes the entity stream so those bytes can be pushed back
            // for later readers.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(request.getEntityStream(), limit + 1);
            request.setEntityStream(pushbackInputStream);
            decompressed = LoggingUtils.limitedInputStreamReadToArray(pushbackInputStream, limit + 1);
        } else {
            // TeeInputStream copies each raw compressed byte consumed into consumedData, and
            // CloseShieldInputStream keeps decompressStream's try-with-resources from closing the
            // real entity stream.
            final InputStream entityStream = request.getEntityStream();
            final ByteArrayOutputStream consumedData = new ByteArrayOutputStream();
            try {
                decompressed = decompressStream(contentEncoding,
                        new TeeInputStream(new CloseShieldInputStream(entityStream), consumedData), limit + 1);
            } catch (RestoApiUnsupportedEncodingException e) {
                return Pair.create(false, String.format(
                        "Request body cannot be decompressed, unsupported Content-Encoding: %s",
                        contentEncoding));
            } finally {
                // Runs on success, unsupported encoding or IOException alike: the entity stream
                // becomes the consumed raw bytes followed by the unread rest, so the application
                // sees the original compressed body unchanged.
                request.setEntityStream(new SequenceInputStream(
                        new ByteArrayInputStream(consumedData.toByteArray()), entityStream));
            }
        }
        bytesRead = decompressed.getSecondStrict();
        // Decoding stops at limit bytes; a multi-byte UTF-8 character split at that cut decodes to
        // a replacement character.
        return Pair.create(true, new String(decompressed.getFirstStrict(), 0,
                Math.min(limit, bytesRead), StandardCharsets.UTF_8) + ((bytesRead == limit + 1) ?
                "... (request body truncated)" : ""));
    }

    /** Проверяет, является ли MIME тип данных отображаемым
     *
     * Отображаемый тип, говоря простым языком, - это когда тело запроса можно вставить прямо в лог.
     */
    public static boolean isDisplayableContentType(@NotNull final String contentType) {
        // Case-sensitive prefix test: "application/json; charset=UTF-8" matches the JSON type.
        return Arrays.stream(DISPLAYABLE_MEDIA_TYPES).map(MediaType::toString).anyMatch(contentType::startsWith);
    }

    @NotNull
    public static Pair<byte[], Integer> decompressData(@NotNull final String encoding,
                                                       @NotNull final byte[] data, final int limit) throws IOException {
        // Same contract as decompressStream, for an in-memory byte array.
        return decompressStream(encoding, new ByteArrayInputStream(data), limit);
    }

    @NotNull
    private static Pair<byte[], Integer> decompressStream(@NotNull final String encoding,
                                                          @NotNull final InputStream input, final int limit)
            throws IOException {
        // Rejected before any byte is read, so nothing is consumed from the input.
        if (Arrays.stream(SUPPORTED_ENCODINGS).noneMatch(encoding::equals)) {
            throw new RestoApiUnsupportedEncodingException(encoding);
        }
        // A one-byte pushback lets the deflate branch peek at the first byte without losing it.
        final PushbackInputStream source = new PushbackInputStream(input, 1);
        final boolean gzip = "gzip".equals(encoding) || "x-gzip".equals(encoding);
        boolean zlibWrapped = false;
        if (!gzip) {
            final int first = source.read();
            if (first >= 0) {
                source.unread(first);
                // A low nibble of 8 in the first byte marks a zlib header, e.g. 0x78 & 0x0F = 8;
                // anything else is inflated as raw deflate. Empty input reads -1 and falls through
                // to the raw inflater.
                zlibWrapped = (first & 0x0F) == 8;
            }
        }
        // Closing the decompressor also closes source and the underlying input. Malformed gzip or
        // deflate data surfaces as IOException to the caller.
        try (
                InputStream decompressingInputStream =
                        gzip ? new GZIPInputStream(source) :
                                zlibWrapped ? new InflaterInputStream(source) :
                                        new InflaterInputStream(source, new Inflater(true))
        ) {
            // Callers pass limit + 1, so a completely filled array means the data was longer than
            // their own limit; slots past bytesRead stay zero.
            byte[] byteArray = new byte[limit];
            int bytesRead = 0;

            // Читаем в несколько приёмов, пока не наберём limit байт или поток не закончится.
            while (bytesRead < limit) {
                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // the array is full or read returns -1 at end of stream.
                int len = decompressingInputStream.read(byteArray, bytesRead, limit - bytesRead);
                if (len <= 0) {
                    break;
                }
                bytesRead += len;
            }
            return Pair.create(byteArray, bytesRead);
        }
    }

    /**
     * Получение метода, который запросился у API по запросу пользователя
     * @param requestContext Контекст запроса клиента
     * @return Метод api
     */
    @Nullable
    public static Method getResourceMethod(@NotNull final ContainerRequestContext requestContext) {
        final UriInfo uriInfo = requestContext.getUriInfo();
        // Only Jersey's RoutingContext exposes the matched endpoint; any other UriInfo, or an
        // endpoint that is not a ResourceInfo, gives null.
        if (!(uriInfo instanceof RoutingContext)) {
            return null;
        }

        final Endpoint endpoint = ((RoutingContext) uriInfo).getEndpoint();
        if (!(endpoint instanceof ResourceInfo)) {
            return null;
        }

        return ((ResourceInfo) endpoint).getResourceMethod();
    }

    /**
     * Парсит строку в формате даты XML
     * @param date Строка, содержащая дату в формате XML
     * @return Созданная LocalDate
     */
    public static @NotNull LocalDate parseLocalDate(@NotNull final String date) {
        try {
            // LocalDate.parse takes only the ISO yyyy-MM-dd form; text in another layout, or with
            // an out-of-range month or day, becomes a DisplayableException that names the expected
            // pattern and keeps the parse error as its cause.
            return LocalDate.parse(date);
        } catch (DateTimeParseException cause) {
            throw DisplayableException.message(RestoServerErrors.Error_import_date_parse_with_format, date,
                    DateUtils.XS_DATE_FORMAT.getPattern()).cause(cause);
        }
    }

    public static @NotNull IntervalCriteria<Date> createIntervalCriteria(@NotNull final String from,
                                                                         @NotNull final String to) {
        // from is parsed first, so when both strings are invalid the error reports from.
        final LocalDate dateFrom = parseLocalDate(from);
        final  LocalDate dateTo = parseLocalDate(to);

        // Equal dates pass as a one-day interval; only a start strictly after the end is rejected.
        if (dateFrom.isAfter(dateTo)) {
            throw DisplayableException.error(RestoServerErrors.Error_DateInterval_BeginningAfterEnding, from, to);
        }
        return DateUtils.getBizDaysCriteria(dateFrom, dateTo);
    }
}
