/*
 * Helpers that read the values of one row of an imported document file: trimmed text, dates and
 * decimal numbers (amounts, sums, VAT percents). A blank value reads as null; a decimal may use a
 * comma or a point and may contain spaces between digit groups.
 */
package resto.transfer.documents.csv;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.utils.Exceptions;

public class ImportHelper {

    /**
     * Форматы дат, принимаемые при загрузке: с временем и без, через точку или в ISO-виде.
     */
    private static final String[] DATE_PATTERNS = {
            "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private ImportHelper() {
    }

    @Nullable
    public static String safeTrim(@Nullable String value) {
        return value == null ? null : value.trim();
    }

    /**
     * @return дата или null для пустой строки
     * @throws IllegalArgumentException если строку нельзя разобрать ни по одному из форматов
     */
    @Nullable
    public static Date parseDate(@Nullable String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String text = value.trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // пробуем следующий формат
            }
        }
        throw Exceptions.illegalArgument("Unparseable date: '%s'", text);
    }

    @Nullable
    public static BigDecimal getAmount(@Nullable String value) {
        return parseDecimal(value);
    }

    @Nullable
    public static BigDecimal getSum(@Nullable String value) {
        return parseDecimal(value);
    }

    /**
     * Ставка НДС в процентах; знак процента допускается.
     */
    @Nullable
    public static BigDecimal getNds(@Nullable String value) {
        return parseDecimal(value == null ? null : value.replace("%", ""));
    }

    @Nullable
    private static BigDecimal parseDecimal(@Nullable String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String text = value.replaceAll("[\\s\\u00A0]", "").replace(',', '.');
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw Exceptions.illegalArgument("Unparseable number: '%s'", value);
        }
    }
}
