/*
 * Static helpers that write check messages into caller-owned StringBuilders, one message per line
 * with repeats skipped. checkStringLength reports an over-long field twice: as a localized cashier
 * message and as an English debug message.
 */
package resto.frontDelivery.checkers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class CheckerUtils {
    public static StringBuilder appendLine(@NotNull StringBuilder stringBuilder, @NotNull String text) {
        // Any existing occurrence, even inside a longer line, counts as a repeat and leaves the
        // builder unchanged.
        if (stringBuilder.indexOf(text) >= 0)
            return stringBuilder;

        if (stringBuilder.length() == 0) {
            stringBuilder.append(text);
        } else {
            stringBuilder.append("\n");
            stringBuilder.append(text);
        }
        return stringBuilder;
    }

    public static void checkStringLength(@NotNull StringBuilder userMessage, @NotNull StringBuilder systemMessage, @NotNull String fieldName, @Nullable String checkedText,
                                         int maxLength) {
        // Null text passes, and the limit itself is allowed: with maxLength 10, only 11 or more
        // chars fail.
        if (checkedText != null && checkedText.length() > maxLength) {
            appendLine(userMessage, LocalizationUtil.getMessage(RestoServerErrors.LengthOfFieldExceedsMaximumSize, fieldName, maxLength));
            appendLine(systemMessage, String.format("Field %s has length over limit (%s chars)", fieldName, maxLength));
        }
    }
}
