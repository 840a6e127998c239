/*
 * Escapes text for use inside other languages: as a literal part of a regular expression
 * (each metacharacter gets a backslash, other characters stay as they are) or inside a JavaScript
 * string literal.
 */
package resto.utils;

import com.google.common.base.Function;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public final class Escape {
    private static final String REGEXP_METACHARACTERS = "\\^$.|?*+()[]{}";

    public static final Function<String, String> FUNCTION_ESCAPE_REGEXP = Escape::regexp;

    private Escape() {
    }

    @Nullable
    public static String regexp(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (REGEXP_METACHARACTERS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Nullable
    public static String js(@Nullable String text) {
        return StringEscapeUtils.escapeEcmaScript(text);
    }
}
