/*
 * An exception whose plain message text (without class name or decorations) can be asked for.
 * The static helpers give that text for any throwable: the own text of a WithMessageOnly, the
 * message of any other throwable, null for null.
 */
package resto;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public interface WithMessageOnly {

    @Nullable
    String getMessageOnly();

    @Nullable
    static String getFrom(@Nullable Throwable e) {
        if (e == null) {
            return null;
        }
        if (e instanceof WithMessageOnly) {
            return ((WithMessageOnly) e).getMessageOnly();
        }
        return e.getMessage();
    }

    @Nullable
    static String getFirstLineFrom(@Nullable Throwable e) {
        final String message = getFrom(e);
        return message == null ? null : StringUtils.substringBefore(message, "\n").trim();
    }
}
