/*
 * Merges an address first line into a free-text additional-info field as "line1|info". It keeps
 * whatever follows the first delimiter and replaces whatever comes before it. The two private
 * extractors split on the first delimiter only.
 */
package resto.front.address.helper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Util;

public class Line1AddressingSystemHelper {

    /**
     * Разделитель line1 и дополнительной информации.
     */
    private static String delimiter = "|";

    @NotNull
    public static String injectLine1IntoAdditionalInfo(@Nullable String line1, @Nullable String additionalInfo,
                                                       int additionalInfoMaxLength) {

        // Null inputs count as empty strings, so the result is never null.
        line1 = line1 == null ? "" : line1;
        additionalInfo = additionalInfo == null ? "" : additionalInfo;
        // Если добавочное поле пустое, то возвращаем строку из line1.
        if (additionalInfo.isEmpty()) {
            return Util.truncateString(line1, additionalInfoMaxLength);
        }
        // Если нет разделителя.
        int indexOfDelimiter = additionalInfo.indexOf(delimiter);
        if (indexOfDelimiter == -1) {
            // Example: line1 "Main 5" with info "call first" gives "Main 5|call first", then cut
            // to the maximum length.
            return Util.truncateString(line1 + delimiter + additionalInfo, additionalInfoMaxLength);
        }
        // Если есть разделитель.
        if (extractLine1(additionalInfo).equals(line1)) {
            // Если в доп. поле адрес корректно.
            return additionalInfo;
        }
        /*
            Если в добавочном поле адрес не соответствует адресу в первой строке, заменяем его.
         */
        return Util.truncateString(line1 + delimiter + extractAdditionalInfo(additionalInfo), additionalInfoMaxLength);
    }

    private static String extractLine1(String str) {
        int indexOfDelimiter = str.indexOf(delimiter);
        if (indexOfDelimiter == -1) {
            return "";
        }
        return str.substring(0,  indexOfDelimiter);
    }

    private static String extractAdditionalInfo(String str) {
        int indexOfDelimiter = str.indexOf(delimiter);
        if (indexOfDelimiter == -1) {
            return str;
        }
        return str.substring(indexOfDelimiter + 1);
    }
}
