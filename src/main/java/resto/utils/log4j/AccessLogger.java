/*
 * Writes request access-log lines in a semicolon-separated form, one log4j logger per constant,
 * and copies the same fields into the MDC through MdcUtils.putAccessLogData. Each request is
 * logged twice. logStart writes a START line and caches the escaped arguments under the current
 * request token. logCompletion then takes those arguments back, or calls the supplier if they are
 * absent, and writes the result status, duration, metrics, stacktrace, URL and arguments at a
 * level chosen from the HTTP status and the throwable. Free text goes through ESCAPER so quotes,
 * semicolons and control characters cannot shift the columns, and UNESCAPER maps those
 * replacements back.
 */
package resto.utils.log4j;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.JavaUnicodeEscaper;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceResult;
import resto.rpc.ServiceResultStatus;
import resto.utils.DateUtils;
import resto.utils.text.UnicodeUnescaperLenient;

/**
 * Логгеры, которые пишут человеческий лог, обычно в формате CSV, для дальнейшего анализа.
 * Каждый логгер предназначен для определенного типа операций.
 */
public enum AccessLogger
{
    /**
     * Логгер для вызова методов сервиса.
     */
    SERVICE_METHOD_CALLER("ServiceMethodCaller", "CALL"),
    /**
     * Логгер jsp-страниц.
     */
    JSP("Jsp", "JSP"),
    /**
     * Логгер для api.
     */
    API("Api", "API"),
    /**
     * Логгер для всех запросов, приходящих в очередь франчайзинговых сервисных запросов.
     */
    FRANCHISE("FranchiseMq", "FRAMQ"),
    /**
     * Логгер для всех запросов, приходящих в очередь бизнеса.
     */
    IIKO_BIZ("IikoBizMq", "BIZMQ"),
    /**
     * Логгер для всех проходящих сквозь очередь запросов уровня "transport".
     */
    IIKO_TRANSPORT("IikoTransportMq", "TRNMQ");

    /**
     * With N metric names this holds N-1 semicolons, which make N empty columns where the metrics
     * would be; for example, 4 names give ";;;".
     */
    private static final String EMPTY_METRICS = String.join("", Collections.nCopies(ServiceMethodCallStatistic.getMetricsNames().size() - 1, ";"));

    /**
     * Сохраняет в кэше аргументы вызовов в формате строк,
     * для чтения в конце выполнения метода и записи в лог-файл.
     */
    private static final Cache<String, String> ARGUMENTS_CACHE = CacheBuilder.newBuilder()
            // будем/можем считать размер кэш по размеру строк в нем
            .weigher((Weigher<String, String>) (key, value) -> (StringUtils.isEmpty(key) ? 1 : key.length()) + (StringUtils.isEmpty(value) ? 1 : value.length()))
            // размер кэша по размеру строк в нем
            .maximumWeight(100_000L)
            // жизнь элемента в кэше - 15 минут
            .expireAfterWrite(15, TimeUnit.MINUTES)
            .build();

    /**
     * Limit of 8192 characters, used for the escaped CSV columns and for the URL and parameters
     * written into the MDC.
     */
    private static final int MAX_STR_LENGTH = 8 * 1024;

    @NotNull
    private final Logger logger;

    /**
     * At most 5 characters; the constructor checks this.
     */
    @NotNull
    private final String threadDumpLogCode;

    /**
     * The logger name is the canonical enum class name plus the suffix, for example
     * resto.utils.log4j.AccessLogger.Jsp for JSP. A code longer than 5 characters throws here, and
     * since this runs during enum initialization the whole enum would fail to load; "FRAMQ" is
     * exactly at the limit.
     */
    AccessLogger(@NotNull String suffix, @NotNull String threadDumpLogCode)
    {
        this.logger = Logger.getLogger(String.format("%s.%s", AccessLogger.class.getCanonicalName(), suffix));
        this.threadDumpLogCode = threadDumpLogCode;
        if (threadDumpLogCode.length() > 5)
        {
            throw RestoException.format("Too long code for threaddump.log: '%s' of %s.%s",
                    threadDumpLogCode, getClass().getSimpleName(), name());
        }
    }

    public void logStart(@Nullable String fullUrl,
                         @Nullable String request,
                         @Nullable String arguments,
                         @Nullable Date startedAt)
    {
        // Same as the overload below, with caching of the arguments turned on.
        logStart(fullUrl, request, arguments, startedAt, false);
    }

    public void logStart(@Nullable String fullUrl,
                         @Nullable String request,
                         @Nullable String arguments,
                         @Nullable Date startedAt,
                         boolean avoidCaching)
    {
        // Escaping runs before caching, so the cache and the START line both hold the already
        // escaped and shortened form.
        arguments = escapeAndShorten(arguments);
        // With avoidCaching set, nothing is stored, and logCompletion will fall back to its
        // supplier.
        if (!avoidCaching)
        {
            String requestToken = MdcUtils.getRequestToken();
            // Without a request token there is no key, so nothing is cached.
            if (!StringUtils.isEmpty(requestToken))
            {
                // (для начального логгирования) кэширо аргументы чтоб две раза не вычислять
                ARGUMENTS_CACHE.put(requestToken, arguments);
            }
        }

        // LinkedHashMap keeps the keys in the order they are put into the MDC.
        Map<String, String> data = new LinkedHashMap<>();
        if (startedAt != null)
        {
            data.put("request.startedAt", DateUtils.DATETIME_ISO_FORMAT_TZ.format(startedAt));
        }
        data.put("request.state", "START");
        data.put("request.name", request);
        if (fullUrl != null)
        {
            data.put("request.url", fullUrl);
        }
        data.put("request.parameters", arguments);
        MdcUtils.putAccessLogData(data);
        // Columns follow the completion line: http status, state, name, '$', duration, metrics,
        // stacktrace, URL, arguments; START leaves status, duration and stacktrace empty.
        logger.info(String.format(";START;%s;$;;%s;;%s;%s",
                request,
                EMPTY_METRICS,
                escapeAndShorten(fullUrl == null ? "" : fullUrl),
                arguments));
    }

    public void logCompletion(@Nullable Integer httpStatus, @Nullable Throwable throwable,
                              @Nullable String fullUrl,
                              @Nullable String request,
                              @NotNull Supplier<String> argumentsSupplier,
                              @Nullable Date startedAt, double durationMs,
                              @Nullable ServiceMethodCallStatistic stats)
    {
        String requestToken = MdcUtils.getRequestToken();
        String arguments = null;
        if (!StringUtils.isEmpty(requestToken))
        {
            // Reading and then invalidating means each cached entry is used at most once; a second
            // completion for the same token calls the supplier instead.
            arguments = ARGUMENTS_CACHE.getIfPresent(requestToken);
            // чтобы в кэше не засарать место
            ARGUMENTS_CACHE.invalidate(requestToken);
        }

        // Arguments are still null when there was no token, when caching was avoided, or when the
        // entry was evicted by weight or expired after 15 minutes. Only then is the supplier
        // called, so the arguments are built lazily.
        if (arguments == null)
        {
            arguments = argumentsSupplier.get();
        }

        logCompletion(httpStatus, throwable, fullUrl, request, arguments, startedAt, durationMs, stats);
    }

    public void logCompletion(@Nullable Integer httpStatus, @Nullable Throwable throwable,
                              @Nullable String fullUrl,
                              @Nullable String request,
                              @Nullable String preparedArguments,
                              @Nullable Date startedAt, double durationMs,
                              @Nullable ServiceMethodCallStatistic stats)
    {
        final ServiceResultStatus serviceResultStatus = ServiceResult.mapToServiceResultStatus(throwable);
        final Level loggingLevel;
        // An HTTP status of 400 or above forces ERROR whatever the throwable maps to; for example,
        // 500 logs at ERROR even when the state column says SUCCESS.
        if (httpStatus != null && httpStatus >= 400)
        {
            loggingLevel = Level.ERROR;
        }
        else
        {
            switch (serviceResultStatus)
            {
                case SUCCESS:
                    loggingLevel = Level.INFO;
                    break;
                case RECOVERABLE_WARNING:
                    loggingLevel = Level.WARN;
                    break;
                case SYSTEM_ERROR:
                case DISPLAYABLE_ERROR:
                    loggingLevel = Level.ERROR;
                    break;
                default:
                    // Reached only by a ServiceResultStatus value that is not handled above.
                    throw new IllegalStateException(String.format("Unsupported service result status: %s", serviceResultStatus));
            }
        }

        Map<String, String> data = new LinkedHashMap<>();
        if (startedAt != null)
        {
            data.put("request.startedAt", DateUtils.DATETIME_ISO_FORMAT_TZ.format(startedAt));
        }
        if (httpStatus != null)
        {
            data.put("request.http", httpStatus.toString());
        }
        data.put("request.state", serviceResultStatus.name());
        data.put("request.name", request);
        data.put("stats.Ttotal", DateUtils.formatMillisNeutral(durationMs));
        if (stats != null)
        {
            // The map returned by fillMap is used from here on, so a new map returned by stats is
            // honoured.
            data = stats.fillMap(data, "stats.");
        }
        // Computed even when throwable is null, because the CSV stacktrace column is always
        // written.
        final String stacktrace = RestoException.formatStacktraceLog("\n", throwable);
        if (throwable != null)
        {
            data.put("request.exception.code", RestoException.getErrorCode(throwable));
            data.put("request.exception.group", RestoException.getErrorGroup(throwable));
            data.put("request.exception.messageFormat", RestoException.getFormatString(throwable));
            data.put("request.exception.messageResId", DisplayableException.getDescriptionResId(throwable));
            data.put("request.exception.message", throwable.getLocalizedMessage());
            data.put("request.exception.messageWithCauses", RestoException.getAllCausesMessage("\n", throwable));
            data.put("request.exception.stacktrace", stacktrace);
        }
        if (fullUrl != null)
        {
            // MDC values are only abbreviated, not escaped; abbreviate keeps the result within
            // MAX_STR_LENGTH, ending with "..." when it cuts.
            data.put("request.url", StringUtils.abbreviate(fullUrl, MAX_STR_LENGTH));
        }
        // StringUtils.abbreviate returns null for null, so the key is still put with a null value.
        data.put("request.parameters", StringUtils.abbreviate(preparedArguments, MAX_STR_LENGTH));
        MdcUtils.putAccessLogData(data);
        logger.log(loggingLevel, String.format("%s;%s;%s;$;%s;%s;%s;%s;%s",
                httpStatus == null ? "" : httpStatus.toString(),
                serviceResultStatus,
                request,
                DateUtils.formatMillisNeutral(durationMs),
                stats == null ? EMPTY_METRICS : stats.formatCsv(),
                escapeAndShorten(stacktrace),
                escapeAndShorten(fullUrl == null ? "" : fullUrl),
                escapeAndShorten(preparedArguments)));
    }

    /**
     * Заэскейпить текст, чтобы, чтобы убрать все управляющие символы,
     * а также '"' и ';', чтобы он корректно сохранился в сsv.
     * Ограничить длину MAX_STR_LENGTH. Если передать null, вернет "null"
     *
     * @param text исходный текст
     * @return форматированный текст
     */
    @NotNull
    public static String escapeAndShorten(@Nullable String text)
    {
        // Null becomes the literal text "null", so the column is never empty for a missing value.
        if (text == null) return "null";
        // Truncating first limits the work done by the translator on very long input.
        if (text.length() > MAX_STR_LENGTH)
        {
            text = text.substring(0, MAX_STR_LENGTH);
        }
        // Escaping can make the text longer: a ';' becomes two characters and a control character
        // becomes a Java escape.
        text = ESCAPER.translate(text);
        // Caps the text again after escaping. For example, 8192 semicolons grow to 16384
        // characters and are cut to 8189 characters plus "...".
        text = StringUtils.abbreviate(text, MAX_STR_LENGTH);
        return text;
    }

    @NotNull
    public Logger getLogger()
    {
        return logger;
    }

    @NotNull
    public String getThreadDumpLogCode()
    {
        return threadDumpLogCode;
    }

    public final static CharSequenceTranslator ESCAPER =
            new LookupTranslator(new String[][] {
                    {"\"", "``"},
                    {";", ":,"},
            })
                    .with(
                            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE())
                    )
                    .with(
                            JavaUnicodeEscaper.below(32)
                    );

    /**
     * Reverses ESCAPER: the backtick pair and ":," are mapped back, then Java control escapes,
     * then unicode escapes are decoded by the lenient unescaper.
     */
    public final static CharSequenceTranslator UNESCAPER =
            new LookupTranslator(new String[][] {
                    {"``", "\""},
                    {":,", ";"},
            })
                    .with(
                            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_UNESCAPE())
                    )
                    .with(
                            new UnicodeUnescaperLenient()
                    );
}
