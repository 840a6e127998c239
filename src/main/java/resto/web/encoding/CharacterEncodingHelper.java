/*
 * Converts strings between their correct form and the form produced when UTF-8 bytes are read as
 * ISO-8859-1. It also decides whether a request parameter came from the URL: always for GET
 * requests, otherwise only if its name appears as a key in the query string. The request wrappers
 * in this package use these checks to recode body parameters and leave URL ones alone.
 */
package resto.web.encoding;

import java.nio.charset.Charset;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CharacterEncodingHelper {

    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public static final Charset UTF_8 = Charset.forName("UTF-8");


    /**
     * Non-HTTP requests have no method or query string, so they never count as carrying URL
     * parameters.
     */
    public static boolean isParameterFromUrl(@NotNull ServletRequest request, @NotNull String parameterName) {
        if (!(request instanceof HttpServletRequest))
            return false;
        return isParameterFromUrl((HttpServletRequest)request, parameterName);
    }


    public static boolean isParameterFromUrl(@NotNull HttpServletRequest request, @NotNull String parameterName) {
        if (isGetMethod(request))
            return true;

        String queryString = request.getQueryString();
        return isParameterFromUrl(queryString, parameterName);
    }

    public static boolean isParameterFromUrl(@Nullable String url, @NotNull String parameterName) {
        if (null == url)
            return false;

        // Matches only whole keys: a hit must start the string or follow '&', and must be followed
        // by the end, '=' or '&'. For "a=1&ab=2" and name "b", the hit at 5 follows 'a' and is
        // skipped. For name "ab", the hit at 4 follows '&' with '=' next, so it is found.
        for (int i = 0; i < url.length(); ) {
            i = url.indexOf(parameterName, i);
            if (i < 0)
                break;

            final int afterParam = i + parameterName.length();
            if (0 == i || '&' == url.charAt(i - 1)) {
                if (url.length() == afterParam)
                    return true;

                final char charAfterParam = url.charAt(afterParam);
                if ('=' == charAfterParam || '&' == charAfterParam)
                    return true;
            }

            i = afterParam + 1;
        }

        return false;
    }

    public static boolean isGetMethod(@NotNull ServletRequest request) {
        if (!(request instanceof HttpServletRequest))
            return false;
        return isGetMethod((HttpServletRequest)request);
    }


    public static boolean isGetMethod(@NotNull HttpServletRequest request) {
        return "GET".equals(request.getMethod());
    }


    @Contract("null -> null; !null -> !null")
    public static @Nullable String recodeWrongCharacterEncoding(@Nullable String wrongEncodedValue) {
        // Each char of the misread string maps to one ISO-8859-1 byte, and those bytes are decoded
        // as UTF-8, so "Ã©" becomes "é"; makeWrongCharacterEncoding below does the reverse.
        return null == wrongEncodedValue
                ? null
                : new String(wrongEncodedValue.getBytes(ISO_8859_1), UTF_8);
    }


    @Contract("null -> null; !null -> !null")
    public static @Nullable String makeWrongCharacterEncoding(@Nullable String goodEncodedValue) {
        return null == goodEncodedValue
                ? null
                : new String(goodEncodedValue.getBytes(UTF_8), ISO_8859_1);
    }
}
