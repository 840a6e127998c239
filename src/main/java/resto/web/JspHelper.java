/*
 * Static helpers for JSP pages. They take the page name from the request URI and write
 * HTML-escaped progress messages to the log and to the page. They also read request parameters,
 * recoding a value when the request is in the right state, and render parameter maps as text for
 * logging. The passthrough character-encoding mode is queried, set and dropped through
 * CharacterEncodingModeHelper. Every method is stateless, and each mode-changing method calls
 * warningWrapperRequired before it changes the mode.
 */
package resto.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;
import resto.web.encoding.CharacterEncodingHelper;
import resto.web.encoding.CharacterEncodingModeHelper;

/**
 * Набор вспомогательных методов для работы с JSP-страницами.
 */
public final class JspHelper {

    /**
     * Only static members are used, so instances are never created.
     */
    private JspHelper() {
    }

    /**
     * Возвращает имя JSP-файла из URI-адреса.
     *
     * @param request HTTP-запрос
     * @return имя JSP-файла
     */
    @NotNull
    public static String getJspName(final HttpServletRequest request) {
        final String uri = request.getRequestURI();
        // lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole URI is
        // returned. For example, "/resto/a/page.jsp" gives "page.jsp", and a URI ending in "/"
        // gives an empty string.
        final String name = uri.substring(uri.lastIndexOf('/') + 1);
        return name;
    }

    /**
     * Записывает сообщение о текущем статусе выполнения страницы в Log4J, а также в выходной поток.
     *
     * @param log     логгер Log4J
     * @param out     выходной поток JSP-страницы
     * @param message записываемое сообщение
     */
    public static void logInfo(@Nullable final RestoLogger log, @Nullable final JspWriter out,
                               @NotNull final String message) {
        // Unwraps the RestoLogger so both overloads share one implementation; a null logger stays
        // null and nothing is logged.
        logInfo((log == null) ? null : log.getWrappedLogger(), out, message);
    }

    /**
     * The message is escaped once and the same text goes to both sinks. Either sink may be null,
     * and with both null nothing is written. The log is written before the page, so a failing page
     * write still leaves the log entry. flush pushes the line to the client before the page
     * finishes.
     */
    public static void logInfo(@Nullable final Logger log, @Nullable final JspWriter out, @NotNull final String message) {
        try {
            // Экранируем в сообщении символы, опасные для вывода через JSP.
            final String escapedMessage = escapeHtml(message);
            if (log != null) {
                log.info(escapedMessage);
            }
            if (out != null) {
                out.println(escapedMessage);
                out.flush();
            }
        } catch (IOException e) {
            // The IOException from the writer is converted by RestoException.rethrow and thrown,
            // so callers see no checked exception.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Ищет в {@link HttpServletRequest} параметр с указанным именем и возвращает его значение.
     * Если сохранён исходный запрос, значение берётся из него без изменений. Иначе, если кодировка http-запроса
     * не указана и параметр передан не в URL, полученное значение перекодируется.
     *
     * @param request       http-запрос
     * @param parameterName имя параметра, значение которого нужно вернуть
     * @return перекодированное значение параметра с указанным именем
     */
    @NotNull
    @Deprecated
    public static String getUtf8Parameter(@NotNull final HttpServletRequest request,
                                          @NotNull final String parameterName) {
        // A preserved original request takes priority, and its value is returned exactly as
        // stored, without recoding.
        final HttpServletRequest original = CharacterEncodingModeHelper.getPreservedOriginal(request);
        if (null != original) {
            final String value = original.getParameter(parameterName);
            if (null == value) {
                // A missing parameter is an error in both branches, so this method never returns
                // null.
                throw RestoException.format("Parameter's value is null: %s", parameterName);
            }
            return value;
        } else {
            final String value = request.getParameter(parameterName);
            if (null == value) {
                throw RestoException.format("Parameter's value is null: %s", parameterName);
            }
            // Recoding happens only when the request declares no character encoding and the
            // parameter did not come from the URL. A form-body value in a request with no charset
            // is recoded, while a query-string value, or any value in a request with a declared
            // charset, is returned as is.
            return (null == request.getCharacterEncoding()
                    && !CharacterEncodingHelper.isParameterFromUrl(request, parameterName))
                    ? CharacterEncodingHelper.recodeWrongCharacterEncoding(value)
                    : value;
        }
    }

    /**
     * Форматирует параметры запроса.
     *
     * @param parameters карта параметров со значениями всех параметров.
     * @return отформатированный набор параметров.
     */
    @NotNull
    public static String formatParameters(@NotNull final Map<String, String[]> parameters) {
        // Entries appear in the map's iteration order and each value array goes through
        // Arrays.toString. For example, a=["1"] and b=["x","y"] give "{a=[1], b=[x, y]}", an empty
        // map gives "{}", and a null array gives "null".
        final String result = parameters.entrySet()
                .stream()
                .map(e -> new StringBuilder(e.getKey())
                        .append('=')
                        .append(Arrays.toString(e.getValue())))
                .collect(Collectors.joining(", ", "{", "}"));
        return result;
    }

    /**
     * Returns whether the passthrough character encoding mode is set for the request.
     */
    public static boolean getCharacterEncodingMode(@NotNull final ServletRequest request) {
        return CharacterEncodingModeHelper.isPassthroughCharacterEncodingMode(request);
    }

    /**
     * Sets the passthrough character encoding mode for the request.
     *
     * @param request request for which the character encoding mode should be set
     * @return result of setting the mode
     */
    public static boolean setCharacterEncodingMode(@NotNull final HttpServletRequest request) {
        // Both setters and the drop method call warningWrapperRequired first, then delegate the
        // change itself.
        CharacterEncodingModeHelper.warningWrapperRequired(request);
        return CharacterEncodingModeHelper.setPassthoughCharacterEncodingMode(request);
    }

    /**
     * Sets the passthrough character encoding mode for the request to the given value.
     *
     * @param request request for which the character encoding mode should be set
     * @param value   value of the passthrough character encoding mode
     * @return result of setting the mode
     */
    public static boolean setCharacterEncodingMode(@NotNull final HttpServletRequest request,
                                                   final boolean value) {
        CharacterEncodingModeHelper.warningWrapperRequired(request);
        return CharacterEncodingModeHelper.setPassthoughCharacterEncodingMode(request, value);
    }

    /**
     * Drops the passthrough character encoding mode set for the request.
     *
     * @param request request for which the character encoding mode should be dropped
     * @return result of dropping the mode
     */
    public static boolean dropCharacterEncodingMode(@NotNull final HttpServletRequest request) {
        CharacterEncodingModeHelper.warningWrapperRequired(request);
        return CharacterEncodingModeHelper.dropPassthoughCharacterEncodingMode(request);
    }

    @NotNull
    public static String escapeHtml(@Nullable final Object value) {
        // Null becomes null via Objects.toString and then "" via trimToEmpty, so the result is
        // never null. Whitespace is trimmed before HTML4 escaping, so " <b> " becomes "&lt;b&gt;".
        return StringEscapeUtils.escapeHtml4(StringUtils.trimToEmpty(Objects.toString(value, null)));
    }
}
